/*
 * Renders one extra-content card on a share screen in one of two modes: an agent card with name,
 * job title, phone and photo, or a single promotional image. showAgent and setSingleImage switch
 * which group is visible and set the trailing label. setAgent fills the agent fields and starts
 * the photo load. All child views are looked up once in init.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.bumptech.glide.Glide;
import com.calledor.cps.R;
import com.calledor.cps.entity.ShareExtraShow;
import com.calledor.cps.lib_net.entity.BusiCardEntity;

public class ShareExtraShowItemView extends ConstraintLayout {

    private ShareExtraShow extraShow;

    private TextView tv_phone;
    private TextView tv_tag;
    private TextView tv_title;
    private ImageView iv_header;
    private Group group_agent;
    private ImageView iv_guanggao;
    private TextView tv_end;

    public ShareExtraShowItemView(Context context) {
        super(context);
        init();
    }

    public ShareExtraShowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareExtraShowItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.share_extra_show_item, this, true);
        tv_phone = findViewById(R.id.tv_phone);
        tv_tag = findViewById(R.id.tv_tag);
        tv_title = findViewById(R.id.tv_title);
        iv_header = findViewById(R.id.iv_header);
        group_agent = findViewById(R.id.group_agent);
        iv_guanggao = findViewById(R.id.iv_guanggao);
        tv_end = findViewById(R.id.tv_end);

        setBackgroundResource(R.drawable.bg_share_extra_item);
    }

    public void showAgent() {
        group_agent.setVisibility(VISIBLE);
        iv_guanggao.setVisibility(GONE);
        // The logo fills an empty header until setAgent's Glide load, which completes
        // asynchronously, replaces it; an agent photo already shown is kept.
        if (iv_header.getDrawable() == null) {
            iv_header.setImageResource(R.mipmap.ic_logo_cps);
        }
        tv_end.setText("一键咨询");
    }

    /**
     * Every value is read from agent.getAgent(), so the nested agent must be non-null; the photo
     * loads through Glide and may replace the logo that showAgent placed.
     */
    public void setAgent(BusiCardEntity.ResponseBean.DataBean agent) {
        tv_title.setText(agent.getAgent().getShowname());
        tv_tag.setText(agent.getAgent().getJobTitle());
        tv_phone.setText(agent.getAgent().getMobile());
        Glide.with(getContext()).load(agent.getAgent().getHeadurl()).into(iv_header);
    }

    /**
     * Hides the agent group and shows the given drawable resource instead; the header image is
     * left untouched for a later showAgent.
     */
    public void setSingleImage(int resId) {
        group_agent.setVisibility(GONE);
        iv_guanggao.setVisibility(VISIBLE);
        iv_guanggao.setImageResource(resId);
        tv_end.setText("加入领350>");
    }
}
