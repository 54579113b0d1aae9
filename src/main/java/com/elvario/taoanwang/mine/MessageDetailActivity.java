/*
 * Shows one message received in the "MESSAGE" extra: initView sets the title field from the
 * message type and fills the time and content text views, and getMyTitle returns that field.
 */
package com.elvario.taoanwang.mine;

import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.models.MessageModel;
import com.elvario.taoanwang.tools.InfoTool;

public class MessageDetailActivity extends BaseTitleActivity {

    private String title;

    @Override
    protected String getMyTitle() {
        return title;
    }

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        MessageModel messageModel = getIntent().getParcelableExtra("MESSAGE");
        // Any type other than "system" is shown with the order-message title.
        if (messageModel.getType().equals("system")) {
            title = "系统消息";
        }else {
            title = "订单消息";
        }
        ((TextView)findViewById(R.id.timeTv)).setText(InfoTool.getYearMonthDayHourMinute(messageModel.getCreatedTime()));
        ((TextView)findViewById(R.id.contentTv)).setText(messageModel.getContent());
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_message_detail;
    }
}
