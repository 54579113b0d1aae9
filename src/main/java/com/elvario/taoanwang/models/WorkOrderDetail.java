package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * Full work order: the order fields plus the extra fees, the attachments and the worker's
 * comments when the work was done.
 */
public class WorkOrderDetail extends OrderItem {
    // 附加服务费
    private ArrayList<ExtraFee> extraServiceItems;
    // 附件
    private ArrayList<Attachment> attachments;
    // 完工备注
    private String workDoneComments;

    public ArrayList<ExtraFee> getExtraServiceItems() {
        return extraServiceItems;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public String getWorkDoneComments() {
        return workDoneComments;
    }
}
