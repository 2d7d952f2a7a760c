/*
 * Shows up to two optional share extras, an agent business-card section and an invite-link
 * section, each as a title row with a checkbox plus an item view that is visible only while its
 * entry is checked. On construction it inflates the layout, looks up the four child views and
 * immediately starts an asynchronous request whose response fills the agent item with card data.
 * setData is called later with the view model to bind the title rows. Both paths write to the same
 * agent item independently, so the card data can arrive before or after setData runs.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.calledor.cps.lib_common.HttpCommon;
import com.calledor.cps.R;
import com.calledor.cps.SplashActivity;
import com.calledor.cps.entity.ShareExtraShow;
import com.calledor.cps.lib_net.entity.BusiCardEntity;
import com.calledor.cps.util.BananaShareAdapter;
import com.calledor.cps.util.Network;

public class ShareExtraShowView extends ConstraintLayout {
    private Context mContext;
    private ShareExtraShowTitleView sestv_agent;
    private ShareExtraShowItemView sesiv_agent;

    private ShareExtraShowTitleView sestv_invite;
    private ShareExtraShowItemView sesiv_invite;

    public ShareExtraShowView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ShareExtraShowView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShareExtraShowView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflates with attachToRoot true, so the findViewById calls below can resolve the
        // layout's children; they must come after this inflate.
        LayoutInflater.from(getContext()).inflate(R.layout.share_extra_show, this, true);
        mContext = context;

        sestv_agent = findViewById(R.id.sestv_agent);
        sesiv_agent = findViewById(R.id.sesiv_agent);
        sestv_invite = findViewById(R.id.sestv_invite);
        sesiv_invite = findViewById(R.id.sesiv_invite);

        // The card request starts at construction, before any setData call, so the agent item gets
        // its data whether or not an agent entry is ever bound.
        busiCard();
    }

    /**
     * Walks every extra in the view model and binds only the entries whose type matches one of the
     * two tags; other types are ignored. A section with no matching entry keeps the visibility its
     * layout gives it. If a tag appears more than once, the last matching entry overwrites the
     * earlier bindings.
     */
    public void setData(BananaShareAdapter.ShareExtraShowVm vm) {
        for (ShareExtraShow extra : vm.extraList) {
            if (TextUtils.equals(extra.type, "kcbinfo")) {
                // One listener is built per agent entry and shared by the initial hint and the
                // checkbox callback, so a tap on the hint always forwards this view model.
                OnClickListener hintListener = createHintClickListener(vm);
                sestv_agent.setEntity(extra);
                sestv_agent.setVisibility(VISIBLE);
                // The item's starting visibility follows the entry's checked flag; the title
                // callback keeps it in sync after that.
                sesiv_agent.setVisibility(extra.checked ? VISIBLE : GONE);
                sestv_agent.setTitle("个人名片",
                    (checkBox, entity) -> {
                    sestv_agent.setHint(getHint(entity), hintListener);
                    sesiv_agent.setVisibility(entity.checked ? VISIBLE : GONE);
                });
                // Sets the hint for the entry's current checked state, independently of the
                // callback.
                sestv_agent.setHint(getHint(extra), hintListener);
                sesiv_agent.showAgent();
            }

            if (TextUtils.equals(extra.type, "kcbinvite")) {
                sestv_invite.setEntity(extra);
                sestv_invite.setVisibility(VISIBLE);
                sesiv_invite.setVisibility(extra.checked ? VISIBLE : GONE);
                sestv_invite.setTitle("邀请链接",
                    (checkBox, entity) ->
                        sesiv_invite.setVisibility(entity.checked ? VISIBLE : GONE));
                // The invite item shows a fixed bundled image instead of fetched data.
                sesiv_invite.setSingleImage(R.mipmap.ic_guanggao);
            }
        }
    }

    // Loads the agent's business card and shows it in the agent item.
    private void busiCard() {
        try {
            Network.getAsync(getContext(), HttpCommon.serverUrl("https://m.service.example/agent/getBusiCard"), null, (statusCode, message, responseBody) -> {
                Log.e("Dragon", "code=" + statusCode + ", message=" + message);

                // The body is parsed only when it is non-empty, and the agent item is updated only
                // when ret is 0. A parse error is caught and logged, so a bad response leaves the
                // item unchanged.
                if (responseBody != null && !responseBody.isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        BusiCardEntity.ResponseBean bean = gson.fromJson(responseBody, BusiCardEntity.ResponseBean.class);
                        if (bean.getRet() == 0) {
                            sesiv_agent.setAgent(bean.getData());
                        }
                    } catch (Exception e) {
                        Log.e(SplashActivity.class.getSimpleName(), e.getLocalizedMessage());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(SplashActivity.class.getSimpleName(), e.getLocalizedMessage());
        }
    }

    private OnClickListener createHintClickListener(BananaShareAdapter.ShareExtraShowVm vm) {
        // Ignores the clicked view and forwards the view model's item type and the model itself.
        // The model's listener field is read at click time, not when this listener is created.
        return v -> vm.listener.onItemClick(vm.itemType, vm);
    }

    private String getHint(ShareExtraShow entity) {
        // A checked entry shows an edit-card prompt; an unchecked entry gets an empty string, so
        // the hint disappears.
        return entity.checked ? "修改名片信息 >" : "";
    }
}
