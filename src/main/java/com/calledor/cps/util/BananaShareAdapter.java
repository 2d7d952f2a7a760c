/*
 * Renders a share panel as a RecyclerView whose rows are typed view-model objects held in one
 * list. Each model carries an itemType code: getItemViewType returns it, onCreateViewHolder picks
 * the matching holder class and layout, and onBindViewHolder hands the model to the holder and
 * calls notifyView so the holder fills its own views. A horizontal row wraps a nested
 * BananaShareAdapter, so rows can contain further rows. The create factories build share entries
 * from a React Native Dynamic map, filling empty labels and icons from the share type. Taps on
 * share entries go to the model's listener along with the row's view type and model.
 */
package com.calledor.cps.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.react.bridge.Dynamic;
import com.calledor.cps.R;
import com.calledor.cps.entity.ShareExtraShow;
import com.calledor.cps.ui.BananaShareDialogView;
import com.calledor.cps.ui.ShareExtraShowView;

import java.util.ArrayList;
import java.util.List;

public class BananaShareAdapter extends RecyclerView.Adapter<BananaShareAdapter.BananaViewHolder>{

    /**
     * Backing rows, kept as the caller's own list rather than a copy, so later changes to it show
     * after a notify call. Every element must be non-null, because position lookups read its
     * itemType.
     */
    private ArrayList<BananaAdapterVm> list;

    public BananaShareAdapter(ArrayList<BananaAdapterVm> arr){
        list = arr;
    }


    @NonNull
    @Override
    public BananaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BananaViewHolder holder = null;
        // Unknown type codes fall through to the default branch, which inflates the plain line
        // layout, so a row with an unrecognised itemType shows as a divider instead of failing.
        switch (viewType){
            case BananaAdapterVm.HOLDER_HORIZON: //横向排列
                holder = new HorizonVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banana_share, parent, false));
                break;
            case BananaAdapterVm.HOLDER_OTHER: //其它
                holder = new OtherVH(LayoutInflater.from(parent.getContext()).inflate(OtherVH.LAYOUT, parent, false));
                break;
            case BananaAdapterVm.HOLDER_TITLE: //标题
                holder = new TitleVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banana_title, parent, false));
                break;
            case BananaAdapterVm.HOLDER_SHARE_CHILD:
                holder = new ShareChildVH(LayoutInflater.from(parent.getContext()).inflate(ShareChildVH.LAYOUT, parent, false));
                break;
            case BananaAdapterVm.HOLDER_SHARE_EXTRA_SHOW:
                holder = new ShareExtraShowVH(LayoutInflater.from(parent.getContext()).inflate(ShareExtraShowVH.LAYOUT, parent, false));
                break;
            case BananaAdapterVm.HOLDER_LINE: //横线
                holder = new LineVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banana_line, parent, false));
                break;
            case BananaAdapterVm.HOLDER_LINE2: //横线
                holder = new Line2VH(LayoutInflater.from(parent.getContext()).inflate(Line2VH.LAYOUT, parent, false));
                break;
            case BananaAdapterVm.HOLDER_LINE3: //横线
                holder = new Line3VH(LayoutInflater.from(parent.getContext()).inflate(Line3VH.LAYOUT, parent, false));
                break;
            default:
                holder = new LineVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banana_line, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BananaViewHolder holder, int position) {
        // The model is stored on the holder before notifyView runs, since notifyView reads it from
        // the data field. A recycled holder has its data replaced here on every bind.
        holder.data = list.get(position);
        holder.notifyView();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The itemType stored in each model is the view type, so the codes in BananaAdapterVm
        // decide which holder onCreateViewHolder builds.
        return list.get(position).itemType;
    }

    /**
     * Linear scan that returns the first model with the given itemType, or null when none matches.
     * When several models share a type, only the earliest is found.
     */
    public BananaAdapterVm findItemData(int itemType){
        for(int i=0;i<list.size();i++){
            BananaAdapterVm item = list.get(i);
            if(item.itemType == itemType){
                return item;
            }
        }
        return null;
    }

    /**
     * Base holder. Subclasses implement notifyView to read data and update the row. The setter
     * helpers look up a child by id, act only if it is an ImageView, and return this for chaining.
     */
    abstract class BananaViewHolder extends RecyclerView.ViewHolder{

        public BananaAdapterVm data;

        /**
         * Holds the same root view that was passed to the superclass constructor.
         */
        public View itemView;

        public BananaViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        /**
         * The generic return type is inferred from the assignment, so asking for the wrong view
         * class fails with ClassCastException at the caller.
         */
        public <T extends View> T getView(int id){
            return itemView.findViewById(id);
        }

        abstract void notifyView();

        /**
         * Glide loads the image asynchronously into the ImageView. A missing or non-image view is
         * ignored without error.
         */
        public BananaViewHolder setImageUrl(int id, String url){
            View v = getView(id);
            if(v instanceof ImageView){
                Log.d("david", "setImageUrl: " + url);
                Glide.with(v.getContext())
                        .load(url)
                        .into((ImageView)v);
            }
            return this;
        }

        public BananaViewHolder setImageResource(int id, int res){
            View v = getView(id);
            if(v instanceof ImageView){
                ((ImageView)v).setImageResource(res);
            }
            return this;
        }

        /**
         * Expects a data-URI-style string and decodes only the segment after the first comma. A
         * string with no comma throws ArrayIndexOutOfBoundsException from the index.
         */
        public BananaViewHolder setImageBase64(int id, String base64Str){
            View v = getView(id);
            if(v instanceof ImageView){
                Log.d("dragon", "base64: " + base64Str);
                byte[] bytes = Base64.decode(base64Str.split(",")[1], Base64.DEFAULT);
                // If the bytes are not a decodable image, decodeByteArray returns null and the
                // view is given no bitmap.
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                ((ImageView)v).setImageBitmap(bm);
            }
            return this;
        }

    }

    /**
     * Row hosting a nested RecyclerView whose adapter comes from the HorizonAVm model.
     */
    class HorizonVH extends BananaViewHolder{

        private RecyclerView recyclerView;

        public HorizonVH(@NonNull View itemView) {
            super(itemView);
            this.recyclerView = itemView.findViewById(R.id.recyclerView);
        }

        @Override
        void notifyView() {
            // A model of any other type makes the row skip binding.
            HorizonAVm v = data instanceof HorizonAVm ? (HorizonAVm) data : null;
            if(v == null) return;

            // The model's nested adapter is re-attached on every bind, so whichever recycled
            // holder shows this model displays its rows. The notify call then refreshes them.
            if(recyclerView != null && v.adapter != null){
                recyclerView.setAdapter(v.adapter);
                v.adapter.notifyDataSetChanged();
            }
        }
    }

    class OtherVH extends BananaViewHolder{
        public static final int LAYOUT = R.layout.item_banana_other;

        public OtherVH(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        void notifyView() {
            if(itemView == null) return;

            if(data instanceof OtherAVm){
                OtherAVm v = (OtherAVm) data;
                // The first element of storageImage's result picks how the icon loads: remote
                // through Glide, inline Base64, or the fallback resource chosen from the share
                // type. Any other classification leaves the icon unchanged.
                String type = ImageUrlUtil.storageImage(v.url).first;
                switch (type)
                {
                    case ImageUrlUtil.IMAGE_URL_HTTP:
                        setImageUrl(R.id.img_icon, v.url);
                        break;
                    case ImageUrlUtil.IMAGE_URL_BASE64:
                        setImageBase64(R.id.img_icon, v.url);
                        break;
                    case ImageUrlUtil.IMAGE_URL_FAIL:
                        setImageResource(R.id.img_icon, v.res);
                        break;
                }

                // The listener is replaced on every bind, and data is read when the tap happens,
                // so a recycled row always reports the model it currently shows. The holder's view
                // type equals the model's itemType.
                itemView.setOnClickListener( e -> {
                    if(v.listener != null){
                        v.listener.onItemClick(this.getItemViewType(), this.data);
                    }
                });
            }
        }
    }

    //横向 bannerAdapter
    public static class HorizonAVm extends BananaAdapterVm{
        /**
         * Nested adapter held by the model, so each bind attaches the same adapter instance.
         */
        public BananaShareAdapter adapter;
        public HorizonAVm(BananaShareAdapter adapter){
            super(BananaAdapterVm.HOLDER_HORIZON);
            this.adapter = adapter;
        }
    }

    public static class OtherAVm extends BananaAdapterVm{

        /**
         * Reads type, img, txt and idx in that order. If any read throws, the fields read before
         * it keep their values and the rest stay at the defaults (empty strings, idx -1). For
         * example, a map whose idx read fails still yields its type, url and label.
         */
        public static OtherAVm create(Dynamic data, BananaShareDialogView.OnShareListener listener){
            int idx = -1;
            String type = "";
            String name = "";
            String url = "";
            try{
                type = data.asMap().getString("type");
                url = data.asMap().getString("img");
                name = data.asMap().getString("txt");
                idx = data.asMap().getInt("idx");

            }catch (Exception e){
                e.printStackTrace();
            }

            // An empty label is replaced by the built-in name for known share types. The icon
            // resource is looked up the same way and is 0 for unknown types.
            name = getDefaultTitle(type, name);
            return new OtherAVm(type, url, name, idx, getDefaultImgRes(type), listener);
        }

        public String type;
        private String url;
        private String name;

        private int res;
        public BananaShareDialogView.OnShareListener listener;
        /**
         * The no-arg constructor leaves every field at its Java default: null strings, res 0 and
         * idx 0.
         */
        public OtherAVm(){super(BananaAdapterVm.HOLDER_OTHER);}

        public int idx;

        private OtherAVm(String type, String url, String name, int idx, int res, BananaShareDialogView.OnShareListener listener){
            super(BananaAdapterVm.HOLDER_OTHER);
            this.type = type;
            this.url = url;
            this.name = name;
            this.idx = idx;
            this.res = res;
            this.listener = listener;
        }
    }

    //title
    public static class TitleAVm extends BananaAdapterVm{

        /**
         * Only type and txt are kept, and the img and idx results are discarded. The img read sits
         * between them, so if it throws the label stays empty and falls back to the type's default
         * name.
         */
        public static TitleAVm create(Dynamic data){
            String type = "";
            String name = "";
            try{
                type = data.asMap().getString("type");
                data.asMap().getString("img");
                name = data.asMap().getString("txt");
                data.asMap().getInt("idx");

            }catch (Exception e){
                e.printStackTrace();
            }
            name = getDefaultTitle(type, name);
            return new TitleAVm(name);
        }

        public String title;

        public TitleAVm(String title){
            super(BananaAdapterVm.HOLDER_TITLE);
            this.title = title;
        }
    }

    class TitleVH extends BananaViewHolder{

        public TitleVH(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        void notifyView() {
            if(itemView == null) return;

            if(data instanceof TitleAVm){
                TitleAVm v = (TitleAVm) data;
                TextView txtTitle = itemView.findViewById(R.id.tv_title);
                txtTitle.setText(v.title);
            }
        }
    }

    public static class ShareChildAVm extends BananaAdapterVm{

        /**
         * Parses the map the same way as OtherAVm.create, with idx left at -1 when it cannot be
         * read. Here the constructor takes name before url.
         */
        public static ShareChildAVm create(Dynamic data, BananaShareDialogView.OnShareListener listener){
            int idx = -1;
            String type = "";
            String name = "";
            String url = "";
            try{
                type = data.asMap().getString("type");
                url = data.asMap().getString("img");
                name = data.asMap().getString("txt");
                idx = data.asMap().getInt("idx");

            }catch (Exception e){
                e.printStackTrace();
            }

            name = getDefaultTitle(type, name);
            return new ShareChildAVm(type, name, url, getDefaultImgRes(type), idx, listener);
        }

        public String type;
        public  String name;
        public String url;

        public int res;
        public BananaShareDialogView.OnShareListener listener;
        public int idx = -1;

        public ShareChildAVm(String type, String name, String url, int res, int idx, BananaShareDialogView.OnShareListener listener){
            super(BananaAdapterVm.HOLDER_SHARE_CHILD);
            this.type = type;
            this.name = name;
            this.url = url;
            this.res = res;
            this.idx = idx;
            this.listener = listener;
        }
    }

    class ShareChildVH extends BananaViewHolder{

        public static final int LAYOUT = R.layout.item_banana_share_child;

        public ShareChildVH(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        void notifyView() {
            if(itemView == null) return;

            if(data instanceof ShareChildAVm){
                ShareChildAVm v = (ShareChildAVm)data;

                TextView txtIcon = itemView.findViewById(R.id.txt_icon);
                txtIcon.setText(v.name);

                String type = ImageUrlUtil.storageImage(v.url).first;
                switch (type)
                {
                    case ImageUrlUtil.IMAGE_URL_HTTP:
                        setImageUrl(R.id.img_icon, v.url);
                        break;
                    case ImageUrlUtil.IMAGE_URL_BASE64:
                        setImageBase64(R.id.img_icon, v.url);
                        break;
                    case ImageUrlUtil.IMAGE_URL_FAIL:
                        setImageResource(R.id.img_icon, v.res);
                        break;
                }

                // Taps pass the holder's current data, which the listener can cast back to
                // ShareChildAVm.
                itemView.setOnClickListener( e -> {
                    if(v.listener != null){
                        v.listener.onItemClick(this.getItemViewType(), this.data);
                    }
                });
            }
        }
    }

    public static class ShareExtraShowVm extends BananaAdapterVm {
        public BananaShareDialogView.OnShareListener listener;
        /**
         * Handed whole, together with the listener, to ShareExtraShowView.setData, which does the
         * rendering.
         */
        public List<ShareExtraShow> extraList;

        public ShareExtraShowVm(List<ShareExtraShow> extraList, BananaShareDialogView.OnShareListener listener){
            super(BananaAdapterVm.HOLDER_SHARE_EXTRA_SHOW);
            this.extraList = extraList;
            this.listener = listener;
        }
    }

    class ShareExtraShowVH extends  BananaViewHolder{

        public static final int LAYOUT = R.layout.item_share_extra_show;

        public ShareExtraShowVH(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        void notifyView() {
            if(itemView == null) return;

            // Rendering is delegated to the layout's root view, which must be a
            // ShareExtraShowView. With any other root class the row binds nothing.
            if(data instanceof  ShareExtraShowVm && itemView instanceof ShareExtraShowView){
                ShareExtraShowVm v = (ShareExtraShowVm) data;
                ((ShareExtraShowView)itemView).setData(v);
            }
        }
    }

    /**
     * Divider rows have no data to show, so notifyView is empty. The three line holders differ
     * only in their layout.
     */
    class LineVH extends BananaViewHolder{

        public LineVH(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        void notifyView() {

        }
    }

    public static class LineAVm extends BananaAdapterVm{
        public LineAVm(){
            super(BananaAdapterVm.HOLDER_LINE);
        }
    }

    class Line2VH extends BananaViewHolder{

        public static final int LAYOUT = R.layout.item_banana_line2;

        public Line2VH(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        void notifyView() {

        }
    }

    public static class Line2AVm extends BananaAdapterVm{
        public Line2AVm(){
            super(BananaAdapterVm.HOLDER_LINE2);
        }
    }

    class Line3VH extends BananaViewHolder{

        public static final int LAYOUT = R.layout.item_banana_line3;

        public Line3VH(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        void notifyView() {

        }
    }

    public static class Line3AVm extends BananaAdapterVm{
        public Line3AVm(){
            super(BananaAdapterVm.HOLDER_LINE3);
        }
    }

    /**
     * Returns target unchanged when it is non-empty. Otherwise it maps the four known share types
     * to their Chinese display names (for example "weibo" gives 微博), and any other type gives an
     * empty string.
     */
    private static String getDefaultTitle(String type,String target){
        if(!TextUtils.isEmpty(target)){
            return target;
        }
        String value;
        switch (type)
        {
            case "weixin_friend":
                value = "微信好友";
                break;
            case "weixin_timeline":
                value = "微信朋友圈";
                break;
            case "weibo":
                value = "微博";
                break;
            case "sms":
                value = "短信";
                break;
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * Maps the same four share types to bundled icon resources and returns 0 for any other type.
     * The holders use this value when the image url is classed as failed.
     */
    private static int getDefaultImgRes(String type){
        int res = 0;
        switch (type)
        {
            case "weixin_friend":
                res = R.mipmap.share_weixin;
                break;
            case "weixin_timeline":
                res = R.mipmap.share_friend;
                break;
            case "weibo":
                res = R.mipmap.share_weibo;
                break;
            case "sms":
                res = R.mipmap.share_duanxin;
                break;
            default:
                break;
        }
        return res;
    }


    /**
     * Base model whose itemType doubles as the RecyclerView view type. Content rows use codes
     * 101–105 and dividers 201–203, and the adapter's switch maps each code to a holder.
     */
    public static class BananaAdapterVm{
        public static final int HOLDER_HORIZON = 101;
        public static final int HOLDER_OTHER = 102;
        public static final int HOLDER_TITLE = 103;
        public static final int HOLDER_SHARE_CHILD = 104;
        public static final int HOLDER_SHARE_EXTRA_SHOW = 105;

        public static final int HOLDER_LINE = 201;
        public static final int HOLDER_LINE2 = 202;
        public static final int HOLDER_LINE3 = 203;

        public int itemType;
        public BananaAdapterVm(int itemType){
            this.itemType = itemType;
        }
    }
}
