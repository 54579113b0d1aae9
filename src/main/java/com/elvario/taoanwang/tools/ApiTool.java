/*
 * Maps each server operation the app uses to one HTTP call made through RestTool. Every method
 * picks a URL constant, fills any %s slots with String.format, and passes headers, an optional
 * request body and a typed callback to RestTool's GET, POST, PUT, DELETE or upload helper. The
 * methods return nothing, so results reach callers only through the callback, whose type differs
 * per endpoint. The six methods without a header parameter (login, getPincode, register, resetPwd,
 * refreshToken, getSiteOptions) send a fresh empty map; every other method forwards the caller's
 * map as given. Apart from the URL strings, which are built once from HOST when the class loads,
 * no state is kept.
 */
package com.elvario.taoanwang.tools;

import com.elvario.taoanwang.callbacks.AccountContentCallback;
import com.elvario.taoanwang.callbacks.ApplicationContentCallback;
import com.elvario.taoanwang.callbacks.AssignedOrdersContentCallback;
import com.elvario.taoanwang.callbacks.BankAccountContentCallback;
import com.elvario.taoanwang.callbacks.BankAccountDataCallback;
import com.elvario.taoanwang.callbacks.BankInfoContentCallback;
import com.elvario.taoanwang.callbacks.BillItemContentCallback;
import com.elvario.taoanwang.callbacks.CncpContentCallback;
import com.elvario.taoanwang.callbacks.ExtraChoseContentCallback;
import com.elvario.taoanwang.callbacks.FilesContentCallback;
import com.elvario.taoanwang.callbacks.IdContentCallback;
import com.elvario.taoanwang.callbacks.LockContentCallback;
import com.elvario.taoanwang.callbacks.MessageContentCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.callbacks.OrderQrCodeCallBack;
import com.elvario.taoanwang.callbacks.RefreshTokenCallback;
import com.elvario.taoanwang.callbacks.SiteOptionsCallback;
import com.elvario.taoanwang.callbacks.SummaryInfoDataCallback;
import com.elvario.taoanwang.callbacks.WalletInfoContentCallback;
import com.elvario.taoanwang.callbacks.WorkOrderDetailContentCallback;
import com.elvario.taoanwang.models.BillModel;
import com.elvario.taoanwang.models.IdModel;
import com.elvario.taoanwang.models.LocModel;
import com.elvario.taoanwang.models.LoginModel;
import com.elvario.taoanwang.models.PincodeModel;
import com.elvario.taoanwang.models.RefObject;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ApiTool {
    /**
     * Read once during class initialization, so the taoanwang.api.host property must be set before
     * ApiTool is first used; later changes have no effect. Each path below is appended with no
     * separator, so an override must end in '/' like the default does, otherwise the host and the
     * "api/..." path run together.
     */
    private static final String HOST = System.getProperty("taoanwang.api.host", "https://api.service.example/");// HOST域名
    private static final String LOGIN_URL = HOST + "api/v1/app/public/login";// 登录
    private static final String REGISTER_URL = HOST + "api/v1/app/public/register";// 注册
    /**
     * The %s slot takes the phone number itself, which getPincode also places in the request body.
     */
    private static final String SEND_MSG_URL = HOST + "api/v1/public/sms/%s/send";// 发送短信
    private static final String applications_latest_URL = HOST + "api/v1/app/workers/applications/latest";// 最新的申请单
    private static final String UPLOAD_FILE_URL = HOST + "api/v1/common/files/upload";// 上传文件
    private static final String UPLOAD_APPLY = HOST + "api/v1/app/workers/applications";// 提交申请
    private static final String GET_CPCN_PINCODE_URL = HOST + "api/v2/app/bankAccounts/requestCpcnSmsCode";// 获取身份验证码
    /**
     * Unlike the request URL above, this one carries an id in its path, filled by changeCncpCode.
     */
    private static final String CHANGE_CPCN_PINCODE_URL = HOST + "api/v1/app/bankAccounts/requestCpcnSmsCode/%s";// 更换身份验证码
    private static final String UPDATE_APPLY = HOST + "api/v1/app/workers/applications/%s";// 修改申请
    private static final String SUBMIT_APPLY = HOST + "api/v1/app/workers/applications/%s/submit";// 提交审核
    private static final String UPLINE_URL = HOST + "api/v1/app/workers/attendances/upline";// 上班
    private static final String OFF_LINE_URL = HOST + "api/v1/app/workers/attendances/offline";// 下班
    private static final String BK_ONLINE_URL = HOST + "api/v1/app/workers/attendances/online";// 补卡上班
    private static final String FORGET_PWD_URL = HOST + "api/v1/app/public/forgetPassword";// 找回密码
    private static final String LOGOUT_URL = HOST + "api/v1/app/logout";//登出
    private static final String NEW_TOKEN_URL = HOST + "api/v1/app/public/refreshToken";//获取新token
    /**
     * Filled with the order state, page size and page number in that order, e.g. "a", 10, 1 gives
     * "...orders/list?state=a&ps=10&p=1"; the values are inserted verbatim with no URL encoding,
     * so the state text must already be query-safe.
     */
    private static final String GET_ORDER_LIST = HOST + "api/v1/app/orders/list?state=%s&ps=%s&p=%s";// 订单列表
    private static final String START_GO = HOST + "api/v1/app/orders/%s/startToGo";// 开始出发
    private static final String START_WORK = HOST + "api/v1/app/orders/%s/startWork";// 开始干活
    private static final String LOCKERS_TYPE = HOST + "api/v1/app/productCategories";// 获取锁
    private static final String ADD_ATTACH = HOST + "api/v1/app/orders/%s/addAttachments";// 添加配件
    /**
     * For id 42 this becomes ".../api/v1/app/orders/42"; getOrderDetail reads it with GET.
     */
    private static final String ORDER_DETAIL = HOST + "api/v1/app/orders/%s";// 某个订单信息
    private static final String MESSAGE_LIST = HOST + "api/v1/app/messages/list?ps=%s&p=%s";// 消息列表
    private static final String DELETE_ATTACH = HOST + "api/v1/app/orders/%s/removeAttachments/%s";// 删除配件
    private static final String FINISH_WORK = HOST + "api/v1/app/orders/%s/finishWork";// 完成工作
    private static final String WALLET_INFO = HOST + "api/v1/app/wallets";// 钱包信息
    private static final String SUMMARY_INFO = HOST + "api/v1/app/users/todayWorkDatas";// 摘要信息
    private static final String WALLET_ACTIVE = HOST + "api/v1/app/wallets/active";// 钱包激活
    private static final String WALLET_VERIFY = HOST + "api/v1/app/wallets/verifyPassword";// 钱包密码验证
    private static final String WALLET_RESET = HOST + "api/v1/app/wallets/resetPassword";// 钱包密码重置
    private static final String CARD_LIST = HOST + "api/v1/app/bankAccounts/list";// 银行卡列表
    /**
     * The page size is fixed at 2000 in the URL itself, and getBillListByDay adds no page number.
     */
    private static final String BILL_DAY_LIST = HOST + "api/v1/app/wallets/bills/daily?ps=2000";// 日统计账单
    private static final String ADD_BANK_CARD = HOST + "api/v2/app/bankAccounts/%s/activeBankCard";// 绑定银行卡
    private static final String BANK_LIST = HOST + "api/v1/app/banks/list";// 银行列表
    /**
     * Same path as DELETE_BANK_ACCOUNT: getBankAccount sends GET to it and deleteCard sends
     * DELETE, so only the HTTP verb decides between reading and removing the card.
     */
    private static final String BANK_ACCOUNT_INFO = HOST + "api/v1/app/bankAccounts/%s";// 一条银行卡信息
    private static final String DELETE_BANK_ACCOUNT = HOST + "api/v1/app/bankAccounts/%s";// 删除银行卡
    private static final String CHANGE_BIND_CARD = HOST + "api/v1/app/wallets/bindFirstBankAccount/%s";// 变更绑定银行卡
    private static final String WITH_DRAW = HOST + "api/v1/app/withdraws/applications";// 提现
    /**
     * categoryNo receives getExtraChoseList's string verbatim, with no encoding.
     */
    private static final String EXTRA_LIST = HOST + "api/v1/app/orders/extras/items/list?categoryNo=%s";// 配件列表
    private static final String UPLOAD_TOKEN = HOST + "api/v1/app/pushes/tokens";// 上传推送Token
    private static final String CHANGE_LOCKER = HOST + "api/v1/app/orders/%s/changeCategory";// 切换锁
    private static final String SITE_OPTIONS = HOST + "api/v1/public/siteOptions/app";//配置列表
    private static final String ORDER_GET_QR_CODE_URL = HOST + "api/v1/app/orders/requestPay";//请求获取支付二维码
    /**
     * The order id fills the path, and outLineOrderPay sends it with PUT and a null body.
     */
    private static final String OUTLINE_ORDER_PAY = HOST + "api/v1/app/orders/%s/updateOrderDone";//完结线下支付订单

    /**
     * The LoginModel is the POST body, and a fresh empty header map is sent because this method
     * takes none from the caller.
     */
    public static void login(LoginModel settings, AccountContentCallback callback) {
        RestTool.doPost(LOGIN_URL, new HashMap<String, String>(), settings, callback);
    }

    /**
     * The phone number goes both into the URL path and, together with the captcha, into a
     * PincodeModel body; the okhttputils StringCallback receives the response as plain text rather
     * than a parsed model.
     */
    public static void getPincode(String phone, String captcha, StringCallback callback) {
        PincodeModel model = new PincodeModel(captcha, phone);
        RestTool.doPost(String.format(SEND_MSG_URL, phone), new HashMap<String, String>(), model, callback);
    }

    public static void register(Object settings, AccountContentCallback callback) {
        RestTool.doPost(REGISTER_URL, new HashMap<String, String>(), settings,
                callback);
    }

    public static void getApplicationslatest(HashMap<String, String> headers, ApplicationContentCallback callback) {
        RestTool.doGet(applications_latest_URL, headers, callback);
    }

    /**
     * Sends every file with one type string; the overload below takes a list of RefObject types
     * instead, and how files are paired with types is decided by RestTool.doUploadFiles.
     */
    public static void uploadFiles(HashMap<String, String> headers, ArrayList<File> files, String type, FilesContentCallback callback) {
        RestTool.doUploadFiles(UPLOAD_FILE_URL, headers, files, type, callback);
    }

    public static void uploadFiles(HashMap<String, String> headers, ArrayList<File> files, ArrayList<RefObject> types, FilesContentCallback callback) {
        RestTool.doUploadFiles(UPLOAD_FILE_URL, headers, files, types, callback);
    }

    public static void uploadApply(HashMap<String, String> headers, Object settings, IdContentCallback callback) {
        RestTool.doPost(UPLOAD_APPLY, headers, settings, callback);
    }

    public static void getCncpCode(HashMap<String, String> headers, Object settings, CncpContentCallback callback) {
        RestTool.doPost(GET_CPCN_PINCODE_URL, headers, settings, callback);
    }

    /**
     * The int id fills the single %s as its decimal text, e.g. 15 gives
     * ".../requestCpcnSmsCode/15".
     */
    public static void changeCncpCode(HashMap<String, String> headers, int id, Object settings, CncpContentCallback callback) {
        RestTool.doPost(String.format(CHANGE_CPCN_PINCODE_URL, id), headers, settings, callback);
    }

    /**
     * PUT to the application path; getApply reads the same URL with GET, and submitApply PUTs to
     * its "/submit" child.
     */
    public static void updateApply(HashMap<String, String> headers, int id, Object settings, IdContentCallback callback) {
        RestTool.doPut(String.format(UPDATE_APPLY, id), headers, settings, callback);
    }

    public static void submitApply(HashMap<String, String> headers, int id, Object settings, NoContentCallback callback) {
        RestTool.doPut(String.format(SUBMIT_APPLY, id), headers, settings, callback);
    }

    public static void upline(HashMap<String, String> headers, Object settings, NoContentCallback callback) {
        RestTool.doPost(UPLINE_URL, headers, settings, callback);
    }

    public static void offline(HashMap<String, String> headers, Object settings, NoContentCallback callback) {
        RestTool.doPost(OFF_LINE_URL, headers, settings, callback);
    }

    /**
     * Uses PUT, whereas upline and offline use POST on their sibling attendance paths.
     */
    public static void bkOnline(HashMap<String, String> headers, Object settings, NoContentCallback callback) {
        RestTool.doPut(BK_ONLINE_URL, headers, settings, callback);
    }

    public static void resetPwd(Object settings, NoContentCallback callback) {
        RestTool.doPost(FORGET_PWD_URL, new HashMap<String, String>(), settings, callback);
    }

    /**
     * Calls the doPost overload that takes no body argument; every other POST in this class passes
     * one.
     */
    public static void logout(HashMap<String, String> headers, NoContentCallback callback) {
        RestTool.doPost(LOGOUT_URL, headers, callback);
    }

    /**
     * Sent with an empty header map, so anything that identifies the session has to travel inside
     * settings.
     */
    public static void refreshToken(Object settings, RefreshTokenCallback callback) {
        RestTool.doPost(NEW_TOKEN_URL, new HashMap<String, String>(), settings, callback);
    }

    /**
     * type, pageSize and pageNumber fill GET_ORDER_LIST's three query slots in that order.
     */
    public static void getOrderList(HashMap<String, String> headers, String type, int pageSize, int pageNumber, AssignedOrdersContentCallback callback) {
        RestTool.doGet(String.format(GET_ORDER_LIST, type, pageSize, pageNumber), headers, callback);
    }

    /**
     * The LocModel is sent as the POST body, and the order id appears only in the path; startWork
     * follows the same pattern on its own path.
     */
    public static void startGo(HashMap<String, String> headers, int id, LocModel locModel, NoContentCallback callback) {
        RestTool.doPost(String.format(START_GO, id), headers, locModel, callback);
    }

    public static void startWork(HashMap<String, String> headers, int id, LocModel locModel, NoContentCallback callback) {
        RestTool.doPost(String.format(START_WORK, id), headers, locModel, callback);
    }

    public static void getLocks(HashMap<String, String> headers, LockContentCallback callback) {
        RestTool.doGet(LOCKERS_TYPE, headers, callback);
    }

    public static void addAttachments(HashMap<String, String> headers, int id, Object settings, NoContentCallback callback) {
        RestTool.doPost(String.format(ADD_ATTACH, id), headers, settings, callback);
    }

    public static void getOrderDetail(HashMap<String, String> headers, int id, WorkOrderDetailContentCallback callback) {
        RestTool.doGet(String.format(ORDER_DETAIL, id), headers, callback);
    }

    public static void getMessageList(HashMap<String, String> headers, int pageSize, int pageNumber, MessageContentCallback callback) {
        RestTool.doGet(String.format(MESSAGE_LIST, pageSize, pageNumber), headers, callback);
    }

    /**
     * The order id and the attachment id are both path segments, in that order: order 7 and
     * attachment 3 give ".../orders/7/removeAttachments/3".
     */
    public static void deleteAttach(HashMap<String, String> headers, int id, int attachId, NoContentCallback callback) {
        RestTool.doDelete(String.format(DELETE_ATTACH, id, attachId), headers, callback);
    }

    /**
     * The BillModel is the POST body for finishing order id.
     */
    public static void finishWork(HashMap<String, String> headers, int id, BillModel billModel, NoContentCallback callback) {
        RestTool.doPost(String.format(FINISH_WORK, id), headers, billModel, callback);
    }

    public static void getWalletInfo(HashMap<String, String> headers, WalletInfoContentCallback callback) {
        RestTool.doGet(WALLET_INFO, headers, callback);
    }

    public static void walletActive(HashMap<String, String> headers, Object settings, NoContentCallback callback) {
        RestTool.doPost(WALLET_ACTIVE, headers, settings, callback);
    }

    public static void walletVerify(HashMap<String, String> headers, Object settings, NoContentCallback callback) {
        RestTool.doPost(WALLET_VERIFY, headers, settings, callback);
    }

    public static void getSummaryInfo(HashMap<String, String> headers, SummaryInfoDataCallback callback) {
        RestTool.doGet(SUMMARY_INFO, headers, callback);
    }

    public static void walletReset(HashMap<String, String> headers, Object settings, NoContentCallback callback) {
        RestTool.doPost(WALLET_RESET, headers, settings, callback);
    }

    public static void getCardList(HashMap<String, String> headers, BankAccountContentCallback callback) {
        RestTool.doGet(CARD_LIST, headers, callback);
    }

    public static void getBillListByDay(HashMap<String, String> headers, BillItemContentCallback callback) {
        RestTool.doGet(BILL_DAY_LIST, headers, callback);
    }

    public static void addBankCard(HashMap<String, String> headers, int id, Object settings, IdContentCallback callback) {
        RestTool.doPost(String.format(ADD_BANK_CARD, id), headers, settings, callback);
    }

    public static void getBankAccount(HashMap<String, String> headers, int id, BankAccountDataCallback callback) {
        RestTool.doGet(String.format(BANK_ACCOUNT_INFO, id), headers, callback);
    }

    public static void deleteCard(HashMap<String, String> headers, int id, NoContentCallback callback) {
        RestTool.doDelete(String.format(DELETE_BANK_ACCOUNT, id), headers, callback);
    }

    /**
     * PUT carries a newly created IdModel as the body rather than null; the card id travels only
     * in the path.
     */
    public static void changeBindCard(HashMap<String, String> headers, int id, NoContentCallback callback) {
        RestTool.doPut(String.format(CHANGE_BIND_CARD, id), headers, new IdModel(), callback);
    }

    public static void withDraw(HashMap<String, String> headers, Object settings, NoContentCallback callback) {
        RestTool.doPost(WITH_DRAW, headers, settings, callback);
    }

    public static void getExtraChoseList(HashMap<String, String> headers, String no, ExtraChoseContentCallback callback) {
        RestTool.doGet(String.format(EXTRA_LIST, no), headers, callback);
    }

    public static void getBankChoseList(HashMap<String, String> headers, BankInfoContentCallback callback) {
        RestTool.doGet(BANK_LIST, headers, callback);
    }

    public static void uploadToken(HashMap<String, String> headers, Object settings, NoContentCallback callback) {
        RestTool.doPost(UPLOAD_TOKEN, headers, settings, callback);
    }

    public static void changeLocker(HashMap<String, String> headers, int id, Object settings, NoContentCallback callback) {
        RestTool.doPost(String.format(CHANGE_LOCKER, id), headers, settings, callback);
    }

    /**
     * Reuses UPDATE_APPLY with GET to read one application by id.
     */
    public static void getApply(HashMap<String, String> headers, int id, ApplicationContentCallback callback) {
        RestTool.doGet(String.format(UPDATE_APPLY, id), headers, callback);
    }

    /**
     * The only call here that takes neither caller headers nor a request body.
     */
    public static void getSiteOptions(SiteOptionsCallback callback) {
        RestTool.doGet(SITE_OPTIONS, new HashMap<String, String>(), callback);
    }

    public static void getOrderQrCode(HashMap<String, String> headers, Object settings, OrderQrCodeCallBack callback) {
        RestTool.doPost(ORDER_GET_QR_CODE_URL, headers, settings, callback);
    }

    /**
     * PUT with a null body, so apart from the headers, the order id in the path is the only data
     * sent.
     */
    public static void outLineOrderPay(HashMap<String, String> headers, int id, NoContentCallback callback) {
        RestTool.doPut(String.format(OUTLINE_ORDER_PAY, id), headers, null, callback);
    }
}
