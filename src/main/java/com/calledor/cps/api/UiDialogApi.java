/*
 * Shows a share panel over the current activity when the JS bridge asks for one, and answers that
 * same bridge call once the user picks a row or the panel is dismissed. showNewShareDialog keeps
 * the ApiContext in m_lastShareContext and creates the view. conversionBananaShareDataBean and
 * disposeBananaInfo turn the shareInfo, aloneModule and extraShow lists into one ordered row list
 * for the adapter, and launchBananaShareDialog attaches the view. The opening call is answered
 * only through disposeOver, which removes the view, clears mBananaShareDialogView and calls
 * setReturn on the stored context. The checked state of the extra items is read back from the view
 * before it is removed.
 */
package com.calledor.cps.api;

import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.calledor.cps.WebActivity;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;
import com.calledor.cps.entity.ShareExtraShow;
import com.calledor.cps.lib_common.HttpCommon;
import com.calledor.cps.lib_common.utils.GsonUtils;
import com.calledor.cps.tracking.logger.Logger;
import com.calledor.cps.ui.BananaShareDialogView;
import com.calledor.cps.util.BananaShareAdapter;

import java.util.ArrayList;
import java.util.List;

public class UiDialogApi {
    /**
     * Bridge context; its current activity hosts the panel and starts the web page.
     */
    private ReactContext m_context;
    /**
     * The call that opened the panel. disposeOver answers it; a later panel overwrites it.
     */
    private ApiContext m_lastShareContext;
    /**
     * Non-null while a panel is attached: set when the panel opens, and cleared by
     * hideShareDialog() or when opening fails.
     */
    private BananaShareDialogView mBananaShareDialogView;

    public UiDialogApi(ReactContext reactContext) {
        this.m_context = reactContext;
    }
    /**
     * @param
     * @Description 带显示配置项的分享
     */
    @ApiJsInterface
    public void showNewShareDialog(ApiContext context) throws Exception {
        // Only one panel may be open at a time. The field is cleared by hideShareDialog(), which
        // every listener path reaches through disposeOver, or when the panel fails to open.
        if(mBananaShareDialogView!=null){
            Logger.Companion.e("UiDialogApi_showNewShareDialog "+"正在分享中");
            throw new Exception("正在分享中");
        }
        // The call is not answered here, but later through disposeOver from the listener or from
        // hideShareDialog.
        this.m_lastShareContext = context;
        mBananaShareDialogView = new BananaShareDialogView(m_context);
        // obj is the view model of the clicked row. Each case checks its class and returns without
        // answering if it does not match, so the panel stays open.
        BananaShareDialogView.OnShareListener listener = new BananaShareDialogView.OnShareListener() {
            @Override
            public void onItemClick(int type, Object obj) {
                // Read before disposeOver, because disposeOver clears the view field. A later
                // lookup would find no view and give null.
                List<ShareExtraShow> extraList = getShareExtraList();
                WritableMap resultMap = Arguments.createMap();
                switch (type){
                    case BananaShareAdapter.BananaAdapterVm.HOLDER_SHARE_CHILD://分享
                    {
                        if(!(obj instanceof BananaShareAdapter.ShareChildAVm)){
                            return;
                        }
                        BananaShareAdapter.ShareChildAVm vm = (BananaShareAdapter.ShareChildAVm)obj;
                        // A share pick answers with, for example, platform and idx taken from the
                        // row, origin "share", and extraCheck as the JSON of the extra items.
                        resultMap.putString("platform",vm.type);
                        resultMap.putInt("idx",vm.idx);
                        resultMap.putString("origin","share");
                        if(extraList != null){
                            resultMap.putString("extraCheck", GsonUtils.toJson(extraList));
                        }
                        disposeOver(0,"",resultMap);
                    }
                    break;
                    case BananaShareAdapter.BananaAdapterVm.HOLDER_OTHER://功能项
                    {
                        if(!(obj instanceof BananaShareAdapter.OtherAVm)){
                            return;
                        }
                        BananaShareAdapter.OtherAVm vm = (BananaShareAdapter.OtherAVm)obj;
                        resultMap.putString("platform",vm.type);
                        resultMap.putInt("idx",vm.idx);
                        resultMap.putString("origin","module");
                        if(extraList != null){
                            resultMap.putString("extraCheck", GsonUtils.toJson(extraList));
                        }
                        disposeOver(0,"",resultMap);
                    }
                    break;
                    case BananaShareAdapter.BananaAdapterVm.HOLDER_SHARE_EXTRA_SHOW:{
                        if(!(obj instanceof BananaShareAdapter.ShareExtraShowVm)){
                            return;
                        }
                        // The extra-show row opens the card info page, then answers with code 1
                        // and an empty map.
                        jumpCardInfo();
                        disposeOver(1,"跳转链接，关闭页面",resultMap);
                    }
                    break;
                }
            }

            @Override
            public void close() {
                disposeClose();
            }
        };
        try {
            // If building the rows, setting the listener or launching throws, the catch below
            // resets the field.
            BananaShareDialogView.DataBean dataBean = conversionBananaShareDataBean(m_lastShareContext,listener);
            mBananaShareDialogView.setListener(listener);
            launchBananaShareDialog(dataBean);
        } catch (Exception e) {
            // No panel shows, so the next call may open one.
            mBananaShareDialogView = null;
            // The failure goes back to the caller as an exception instead of through setReturn.
            throw e;
        }
    }

    @ApiJsInterface
    public void showShareDialog(ApiContext context) throws Exception {
        // Same behaviour as showNewShareDialog.
        showNewShareDialog(context);
    }

    @ApiJsInterface
    public void hideShareDialog(ApiContext context) throws Exception {
        // Closes the open panel, answering the call that opened it as a close; fails when none is
        // open.
        if(mBananaShareDialogView == null){
            Logger.Companion.e("UiDialogApi_showNewShareDialog "+"不在分享中");
            throw new Exception("不在分享中");
        }
        // The opening call gets the close answer; this call gets code 0 afterwards.
        disposeClose();
        context.setReturn(0,"");
    }

    /**
     * Answers the call that opened the panel as a close, with the extra items' checked state.
     */
    private void disposeClose(){
        List<ShareExtraShow> extraList = getShareExtraList();
        WritableMap resultMap = Arguments.createMap();
        // Only a close carries result false. Item picks have no result key, so JS can tell the two
        // apart.
        resultMap.putBoolean("result",false);
        if(extraList != null){
            resultMap.putString("extraCheck", GsonUtils.toJson(extraList));
        }
        disposeOver(0,"取消",resultMap);
    }

    /**
     * @param
     * @Description 隐藏分享界面
     */
    private void hideShareDialog(){
        if(mBananaShareDialogView!=null){
            // Detaches the panel from the parent that addContentView put it in.
            ViewGroup parentView = (ViewGroup) mBananaShareDialogView.getParent();
            parentView.removeView(mBananaShareDialogView);
        }
        mBananaShareDialogView = null;
    }

    /**
     * @param dataBean
     * @Description 根据数据来填充UI
     */
    private void launchBananaShareDialog(BananaShareDialogView.DataBean dataBean){
        // The data must be in place before launch and before the view is attached.
        mBananaShareDialogView.setDataBean(dataBean);
        mBananaShareDialogView.launch();
        // MATCH_PARENT in both directions, so the panel covers the whole content area.
        ViewGroup.LayoutParams dialogParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel goes on whichever activity is current when the call is made.
        m_context.getCurrentActivity().addContentView(mBananaShareDialogView,dialogParams);
    }

    private BananaShareDialogView.DataBean conversionBananaShareDataBean(ApiContext info,BananaShareDialogView.OnShareListener onShareListener){
        String title = info.getStringParameter("title");//标题
        String tips = info.getStringParameter("tips");//提示

        List<Dynamic> shareChild = info.getParameters("shareInfo");//拿到 分享-子集数据
        List<Dynamic> aloneModuleJsArray = info.getParameters("aloneModule");//功能项
        List<Dynamic> extraShow = info.getParameters("extraShow");//额外显示项

        ArrayList<BananaShareAdapter.BananaAdapterVm> bananaAdapterVmList = new ArrayList<>();

        // Fills bananaAdapterVmList in place; the outer adapter then wraps it.
        disposeBananaInfo(shareChild,aloneModuleJsArray,bananaAdapterVmList,extraShow,onShareListener);
        BananaShareAdapter adapter = new BananaShareAdapter(bananaAdapterVmList);
        return BananaShareDialogView.DataBean.Builder.init()
                .setTitle(title).setContent(tips).setAdapter(adapter).create();
    }

    /**
     * Rows in order: one HorizonAVm with the share targets separated by Line2AVm; then a TitleAVm
     * and OtherAVm per module, with a LineAVm before the block and between modules; then
     * Line3/Line/Line3 separators and one ShareExtraShowVm. With 2 targets, 1 module and 1 extra
     * you get [Horizon(Child, Line2, Child), Line, Title, Other, Line3, Line, Line3, Extra].
     * Separators are only added when rows already exist.
     */
    private void disposeBananaInfo(List<Dynamic> shareChild,List<Dynamic> aloneModuleJsArray,ArrayList<BananaShareAdapter.BananaAdapterVm> adapterVmList,List<Dynamic> shareExtraArray,BananaShareDialogView.OnShareListener onShareListener){

        if (shareChild != null && shareChild.size() > 0) {
            ArrayList<BananaShareAdapter.BananaAdapterVm> shareChildAVmList = new ArrayList<>();
            for (Dynamic child : shareChild) {
                // A separator goes between children only, never before the first one.
                if(shareChildAVmList.size() > 0) {
                    shareChildAVmList.add(new BananaShareAdapter.Line2AVm());
                }
                BananaShareAdapter.ShareChildAVm shareChildAVm = BananaShareAdapter.ShareChildAVm.create(child,onShareListener);
                shareChildAVmList.add(shareChildAVm);
            }
            // 外边层的li
            BananaShareAdapter.HorizonAVm horizonAVm = new BananaShareAdapter.HorizonAVm(new BananaShareAdapter(shareChildAVmList));
            adapterVmList.add(horizonAVm);
        }

        if (aloneModuleJsArray != null && aloneModuleJsArray.size() > 0) {
            if(adapterVmList.size()>0) {
                adapterVmList.add(new BananaShareAdapter.LineAVm());
            }
            ArrayList<BananaShareAdapter.BananaAdapterVm> moduleInfoAVmList = new ArrayList<>();
            for (Dynamic moduleInfo : aloneModuleJsArray) {
                if(moduleInfoAVmList.size()>0) {
                    moduleInfoAVmList.add(new BananaShareAdapter.LineAVm());
                }
                //0, 模块项目 title
                BananaShareAdapter.TitleAVm titleAVm = BananaShareAdapter.TitleAVm.create(moduleInfo);
                moduleInfoAVmList.add(titleAVm);

                //1，模块项目列表
                BananaShareAdapter.OtherAVm vm = BananaShareAdapter.OtherAVm.create(moduleInfo,onShareListener);
                moduleInfoAVmList.add(vm);
            }
            // The module rows are flat in the outer list, unlike the share targets, which are
            // nested in a horizontal adapter.
            adapterVmList.addAll(moduleInfoAVmList);
        }

        if(shareExtraArray != null && shareExtraArray.size() > 0){
            if(adapterVmList.size()>0) {
                adapterVmList.add(new BananaShareAdapter.Line3AVm());
                adapterVmList.add(new BananaShareAdapter.LineAVm());
                adapterVmList.add(new BananaShareAdapter.Line3AVm());
            }
            List<ShareExtraShow> extraData = disposeExtraData(shareExtraArray);
            // If every entry fails to parse, no extra row is added, but the separators above stay.
            if(extraData.size() > 0){
                BananaShareAdapter.ShareExtraShowVm extraAVm = new BananaShareAdapter.ShareExtraShowVm(extraData,onShareListener);
                adapterVmList.add(extraAVm);
            }
        }
    }

    /**
     * @param
     * @Description 转ShareExtraShow实体类
     */
    private List<ShareExtraShow> disposeExtraData(List<Dynamic> shareExtraArray) {
        List<ShareExtraShow> list = new ArrayList<>();
        for(Dynamic d :shareExtraArray){
            try {
                // Each entry needs a string type and a boolean checked. An entry whose read throws
                // is logged and skipped, and the others are kept.
                String typeValue = d.asMap().getString("type");
                boolean checked = d.asMap().getBoolean("checked");
                ShareExtraShow show = new ShareExtraShow(typeValue,checked);
                list.add(show);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    private void jumpCardInfo(){
        String baseUrl = HttpCommon.INSTANCE.getBaseUrl(m_context.getCurrentActivity());
        // Base URL plus a fixed route, opened in WebActivity through the url extra.
        String url = baseUrl + "index/main#/account/cardInfo";
        Intent intent = new Intent(m_context.getCurrentActivity(), WebActivity.class);
        intent.putExtra("url", url);
        m_context.getCurrentActivity().startActivity(intent);
    }

    /**
     * Returns null when no panel is open, when there is no item of type HOLDER_SHARE_EXTRA_SHOW
     * (the ShareExtraShowVm), or when the lookup throws. Callers then leave out extraCheck.
     */
    private List<ShareExtraShow> getShareExtraList(){
        List<ShareExtraShow> resultList = null;
        try {
            BananaShareAdapter.BananaAdapterVm item = mBananaShareDialogView.findItemData(BananaShareAdapter.BananaAdapterVm.HOLDER_SHARE_EXTRA_SHOW);
            if(item != null){
                // The cast relies on findItemData returning the row of that type. Any throw,
                // including a null view, is caught and gives null.
                resultList = ((BananaShareAdapter.ShareExtraShowVm) item).extraList;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Removes the panel, then answers the stored call. If either step throws, the call is answered
     * with code 1 and the exception message instead.
     */
    private void disposeOver(int resultCode, String msg, WritableMap map){
        try {
            hideShareDialog();
            m_lastShareContext.setReturn(resultCode, msg, map);
        }catch (Exception e){
            e.printStackTrace();
            m_lastShareContext.setReturn(1, e.getMessage());
            Logger.Companion.e("UiDialogApi_onShare 执行异常："+e.getMessage());
        }
    }

}
