/*
 * Holds a summary of counts and account state as plain fields. These are four int counters, a long
 * income total, an online state string, a timestamp kept as a string and an int count of remaining
 * orders. Each setter stores its argument unchanged.
 */
package com.elvario.taoanwang.models;

public class SummaryInfo {

    /**
     * These four counts start at 0, and no setter checks for negatives or links one count to
     * another.
     */
    private int unreadMessages;
    private int assignOrders;
    private int workingOrders;
    private int finishOrders;
    // 总收入
    private long totalIncomes;
    // 在线下线状态
    private String onlineState;
    // 上线的时间戳
    private String uplineTimestamp;
    // 剩余派单数
    private int leftOrders;

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public int getAssignOrders() {
        return assignOrders;
    }

    public void setAssignOrders(int assignOrders) {
        this.assignOrders = assignOrders;
    }

    public int getWorkingOrders() {
        return workingOrders;
    }

    public void setWorkingOrders(int workingOrders) {
        this.workingOrders = workingOrders;
    }

    public int getFinishOrders() {
        return finishOrders;
    }

    public void setFinishOrders(int finishOrders) {
        this.finishOrders = finishOrders;
    }

    /**
     * The total is a long and is not derived from the order counts.
     */
    public long getTotalIncomes() {
        return totalIncomes;
    }

    public void setTotalIncomes(long totalIncomes) {
        this.totalIncomes = totalIncomes;
    }


    public String getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(String onlineState) {
        this.onlineState = onlineState;
    }

    /**
     * The timestamp stays a string; nothing here parses or validates it.
     */
    public String getUplineTimestamp() {
        return uplineTimestamp;
    }

    public void setUplineTimestamp(String uplineTimestamp) {
        this.uplineTimestamp = uplineTimestamp;
    }

    public int getLeftOrders() {
        return leftOrders;
    }

    public void setLeftOrders(int leftOrders) {
        this.leftOrders = leftOrders;
    }

}
