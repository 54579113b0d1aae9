/*
 * Shows the signed-in worker's in-progress orders as a paged, pull-to-refresh list and runs the
 * follow-up actions on each order. Page 1 is loaded on creation, on pull, after a returned detail
 * or finish screen, and on resume when a shared refresh flag is set; later pages are appended on
 * load-more until the list size equals the server total. Per-row callbacks handed to the adapter
 * start calls, navigation, video recording, finishing and payment. Recorded videos are uploaded
 * and then attached to their order, and payment either confirms an offline payment or fetches a QR
 * code. Results of launched screens all return through onActivityResult, which chooses the next
 * step by request code, and the progress dialog is shared by every network action.
 */
package com.elvario.taoanwang.orders;

import static android.app.Activity.RESULT_OK;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.WorkOrderItemAdapter;
import com.elvario.taoanwang.base.ChoosePayTypeDialogActivity;
import com.elvario.taoanwang.callbacks.AssignedOrdersContentCallback;
import com.elvario.taoanwang.callbacks.FilesContentCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.callbacks.OrderQrCodeCallBack;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.CallNav;
import com.elvario.taoanwang.interfaces.CallPhone;
import com.elvario.taoanwang.interfaces.CallVideo;
import com.elvario.taoanwang.interfaces.DeleteCallback;
import com.elvario.taoanwang.interfaces.OrderStatusClicked;
import com.elvario.taoanwang.models.AssignedOrdersContent;
import com.elvario.taoanwang.models.FileInfo;
import com.elvario.taoanwang.models.FilesContent;
import com.elvario.taoanwang.models.GetQRCodeRequestModel;
import com.elvario.taoanwang.models.OrderItem;
import com.elvario.taoanwang.models.OrderQrCodeResponseContent;
import com.elvario.taoanwang.models.QRPayType;
import com.elvario.taoanwang.models.UploadAttachmentModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.CallTool;
import com.elvario.taoanwang.tools.ConstantUtil;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.ImageVideoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.MapUtil;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.SwipeRefreshView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

public class WorkOrderFragment extends Fragment {
    /**
     * Log tag used by the payment click handler.
     */
    private String TAG = "WorkOrderFragment";
    /**
     * Orders asked for per page; also given to the swipe view as its item count.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request code for the finish screen; a RESULT_OK from it reloads page 1.
     */
    private static final int DO_FINISHED = 9001;
    /**
     * Request code for the detail screen, whether opened from a row tap or after a video is
     * attached; its result can trigger a reload or an offline completion.
     */
    private static final int OPEN_DETAIL_REQUEST = 9990;
    private static final int PAY_REQUEST = 1000;
    private static final String IN_WORKING_STATE = "inworking";
    /**
     * Backing list shared with the adapter, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<OrderItem> mListItems;
    private SwipeRefreshView mSwipeRefreshView;
    private TextView emptyView;
    private WorkOrderItemAdapter workOrderItemAdapter;
    /**
     * Created on first use and then reused; each network action shows it and each of its callbacks
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private File tempVideoFile;
    /**
     * One-based number of the last page appended, reset to 1 by every full reload.
     */
    private int currentIndex = 1;
    /**
     * Set when the loaded count equals the server total. For example, with a total of 45, pages of
     * 20 give 20, 40, then 45 items, and load-more stops after the third page.
     */
    private boolean isLast = false;
    /**
     * Id of the order whose video is being recorded, saved when recording starts. It and
     * tempVideoFile are kept in the saved state, so the recording returns to a recreated fragment.
     */
    private int clickedVideoOrderId;
    /**
     * Index into mListItems of the order picked for payment; stays -1 until a pay button is
     * tapped, and is used again when the offline pay type is chosen.
     */
    private int currentPayIndex = -1;
    private OrderItem currentItem;//要支付的订单
    private CallPhone callPhone = new CallPhone() {
        @Override
        public void call(final String phoneNo) {
            // Dials the number passed in by the adapter row.
            CallTool.call(getContext(), phoneNo);
        }
    };
    private CallNav callNav = new CallNav() {
        @Override
        public void call(double lat, double lng, String address) {
            // Starts map navigation to the row's coordinates and address.
            MapUtil.startNav(getContext(), lat, lng, address);
        }
    };
    private CallVideo callVideo = new CallVideo() {
        @Override
        public void call(int position) {
            //record video
            if (SharedPreferenceTool.isTakeOrders(getContext().getApplicationContext())) {
                // The order id must be saved before recording, because the video result arrives
                // later in onActivityResult, where no position is passed.
                clickedVideoOrderId = mListItems.get(position).getId();
                try {
                    // Keeps the file the recording will be written to, so uploadOrderVideo can
                    // send it.
                    tempVideoFile = ImageVideoTool.recordVideo(WorkOrderFragment.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                ((OrderPageActivity) getActivity()).showOrdersDialog("开启上线接订单！", null, OrderPageActivity.START_TAKE_ORDERS);
            }
        }
    };
    private DeleteCallback deleteCallback = new DeleteCallback() {
        @Override
        public void delete(final int position) {
            // The row's delete action opens the offline-payment confirmation, so confirming it
            // completes the order at that list index.
            showConfirmDialog(position);
        }
    };

    /*确认收取*/
    private OrderStatusClicked orderStatusClicked = new OrderStatusClicked() {
        @Override
        public void onClicked(int position) {
            // Here the position is used directly as an index into mListItems, with no header
            // offset.
            if (SharedPreferenceTool.isTakeOrders(getContext().getApplicationContext())) {
                OrderItem orderItem = mListItems.get(position);
                Intent intent = new Intent(getContext(), FinishOrderActivity.class);
                intent.putExtra("ORDER_ID", orderItem.getId());
                // The finish screen is started for a result, so a RESULT_OK from it reloads the
                // list.
                startActivityForResult(intent, DO_FINISHED);
            } else {
                ((OrderPageActivity) getActivity()).showOrdersDialog("开启上线接订单！", null, OrderPageActivity.START_TAKE_ORDERS);
            }
        }
    };

    //支付
    private OrderStatusClicked payOrderStatusClicked = new OrderStatusClicked() {
        @Override
        public void onClicked(int position) {
            if (SharedPreferenceTool.isTakeOrders(getContext().getApplicationContext())) {
                // Both the order and its index are kept, because the pay-type result comes back
                // later through onActivityResult.
                currentItem = mListItems.get(position);
                currentPayIndex = position;
                Log.e(TAG, "currentPayIndex = " + currentPayIndex);
                payee();
            } else {
                ((OrderPageActivity) getActivity()).showOrdersDialog("开启上线接订单！", null, OrderPageActivity.START_TAKE_ORDERS);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restores the video order id and file before init, so a recording that returns after the
        // fragment was recreated can still be uploaded.
        if (savedInstanceState != null) {
            clickedVideoOrderId = savedInstanceState.getInt("VIDEO_ORDER_ID");
            tempVideoFile = (File) savedInstanceState.getSerializable("VIDEO_FILE");
        }
        View mRoot = inflater.inflate(R.layout.order_fragment, null, false);
        init(mRoot);
        return mRoot;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved even when no recording is in progress; on restore they simply hold
        // the last values.
        outState.putInt("VIDEO_ORDER_ID", clickedVideoOrderId);
        outState.putSerializable("VIDEO_FILE", tempVideoFile);
    }

    /**
     * The order matters: the list and adapter must exist before loadData fills them, and the swipe
     * view must exist before initEvent attaches its listeners to it.
     */
    private void init(View mRoot) {
        initListView(mRoot);
        initSwipeRefreshView(mRoot);
        initEvent();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared by loadData itself, so one request for a refresh causes only one
        // reload.
        if (SharedPreferenceTool.isWorkRefresh(getContext().getApplicationContext())) {
            loadData();
        }
    }

    private void initListView(View mRoot) {
        emptyView = mRoot.findViewById(R.id.emptyView);
        mListItems = new ArrayList<>();
        // The adapter shares mListItems, so changes to the list show after notifyDataSetChanged.
        workOrderItemAdapter = new WorkOrderItemAdapter(getActivity().getApplicationContext(), mListItems, callPhone, callNav, callVideo, orderStatusClicked, payOrderStatusClicked, deleteCallback);
        ListView listView = mRoot.findViewById(R.id.lv);
        // The empty header and footer shift row positions by one, which is why the click handler
        // subtracts one.
        listView.addHeaderView(new ViewStub(getContext()));
        listView.addFooterView(new ViewStub(getContext()));
        listView.setAdapter(workOrderItemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one for the header. For example, tapping the first order gives
                // position = 1 and mListItems.get(0).
                OrderItem orderItem = mListItems.get(position-1);
                Intent intent = new Intent(getContext(), WorkOrderDetailActivity.class);
                intent.putExtra("ORDER_ID", orderItem.getId());
                // Passes the header-inclusive position; onActivityResult subtracts one again from
                // the index the detail screen returns.
                intent.putExtra("POSITION", position);
                startActivityForResult(intent, OPEN_DETAIL_REQUEST);
            }
        });

    }

    private void initSwipeRefreshView(View mRoot) {
        mSwipeRefreshView = mRoot.findViewById(R.id.srl);
        mSwipeRefreshView.setProgressBackgroundColorSchemeResource(android.R.color.white);
        mSwipeRefreshView.setColorSchemeResources(R.color.color_3C82FC);
        // The page size goes to the swipe view, which uses it to decide when to offer load-more.
        mSwipeRefreshView.setItemCount(PAGE_SIZE);
        mSwipeRefreshView.measure(0, 0);
        // Shows the spinner for the first load started by init; the response or an error turns it
        // off.
        mSwipeRefreshView.setRefreshing(true);
    }

    private void initEvent() {

        // Pulling to refresh throws away the current list and starts again from page 1.
        mSwipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // Reaching the end of the list asks for the next page.
        mSwipeRefreshView.setOnLoadMoreListener(new SwipeRefreshView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });
    }

    /**
     * Replaces the whole list with page 1. It is also called after returned screens, completions
     * and flagged resumes, so any appended pages are dropped.
     */
    public void loadData() {
        // Clears the shared refresh flag before requesting, so onResume does not start a second
        // reload.
        SharedPreferenceTool.saveWorkRefresh(getContext().getApplicationContext(), false);
        currentIndex = 1;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));
        ApiTool.getOrderList(headers, IN_WORKING_STATE, PAGE_SIZE, currentIndex, new AssignedOrdersContentCallback() {
            @Override
            public void onResponse(final AssignedOrdersContent response, int id) {
                // Clearing before adding replaces the old rows instead of appending to them.
                mListItems.clear();
                mListItems.addAll(response.getData().getList());
                workOrderItemAdapter.notifyDataSetChanged();
                if (mSwipeRefreshView.isRefreshing()) {
                    mSwipeRefreshView.setRefreshing(false);
                }
                // Resets the page counter again in case a load-more finished between the request
                // and this response.
                currentIndex = 1;
                // For example, a total of 12 loads all 12 rows at once and marks the list as
                // complete.
                isLast = mListItems.size() == response.getData().getTotal();
                // The empty view is shown only when page 1 holds no orders.
                if (mListItems.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshView.isRefreshing()) {
                            mSwipeRefreshView.setRefreshing(false);
                        }
                        DialogTool.getOKAlertDialog(getContext(), "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming the auth error logs the worker out.
                                TakeOrdersTool.logOut(getContext());
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                if (mSwipeRefreshView.isRefreshing()) {
                    mSwipeRefreshView.setRefreshing(false);
                }
                // On other errors the current list is kept and only a message is shown.
                DialogTool.showToast(getContext(), errorMessage.getMessage());

            }
        });

    }

    private void loadMoreData() {
        // Once the last page is loaded, the loading indicator is simply cleared without a request.
        if (!isLast) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));
            // Asks for the page after the last one loaded. currentIndex only moves forward on
            // success, so a failed page is asked for again on the next load-more.
            ApiTool.getOrderList(headers, IN_WORKING_STATE, PAGE_SIZE, currentIndex + 1, new AssignedOrdersContentCallback() {

                @Override
                public void onError(ErrorMessage errorMessage) {
                    // The loading state must be cleared on every outcome, or the swipe view would
                    // not offer load-more again.
                    mSwipeRefreshView.setLoading(false);
                    DialogTool.showToast(getContext(), errorMessage.getMessage());
                }

                @Override
                public void onAuthError(final String message) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            mSwipeRefreshView.setLoading(false);
                            DialogTool.getOKAlertDialog(getContext(), "提醒", message, "好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    TakeOrdersTool.logOut(getContext());
                                }
                            }).show();
                        }
                    });
                }

                @Override
                public void onResponse(AssignedOrdersContent response, int id) {
                    mListItems.addAll(response.getData().getList());
                    workOrderItemAdapter.notifyDataSetChanged();
                    mSwipeRefreshView.setLoading(false);
                    // With currentIndex at 1 after a reload, the first load-more asks for page 2
                    // and this sets the counter to 2.
                    currentIndex++;
                    // Compares the total against the appended count, so a total that changes
                    // between pages can leave this false until the next full reload.
                    isLast = mListItems.size() == response.getData().getTotal();
                }
            });
        } else {
            mSwipeRefreshView.setLoading(false);
        }
    }

    /**
     * Uploads the recorded file first; the returned file URL is then attached to the order by
     * bindVideoToOrder, which also shares the progress dialog.
     */
    private void uploadOrderVideo() {
        // The callbacks capture the order id saved when recording started.
        final int orderId = clickedVideoOrderId;
        Log.e("orderId", orderId + "");
        Log.e("videoPath", tempVideoFile.getPath());
        // Creates the shared progress dialog on first use; otherwise it shows it again if it is
        // hidden.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(getContext(), null, "处理中...", false);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        ArrayList<File> files = new ArrayList<>();
        files.add(tempVideoFile);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));
        // The upload is tagged with a fixed category string; the response lists the stored files.
        ApiTool.uploadFiles(headers, files, "inworking_video", new FilesContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(getContext(), errorMessage.getMessage());
                    }
                });
            }


            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(getContext(), "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TakeOrdersTool.logOut(getContext());
                            }
                        }).show();
                    }
                });
            }


            @Override
            public void onResponse(FilesContent response, int id) {
                // Only one file was sent, so the first entry holds its stored URL.
                FileInfo fileInfo = response.getData().get(0);
                // The dialog stays open here, because bindVideoToOrder dismisses it when the
                // attach call ends.
                bindVideoToOrder(fileInfo, orderId);
            }
        });
    }

    /**
     * 上传工单完成的时候绑定视频
     */
    private void bindVideoToOrder(FileInfo fileInfo, final int orderId) {
        // Sends one attachment record that links the uploaded video URL to the order.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));
        ArrayList<UploadAttachmentModel> uploadAttachmentModels = new ArrayList<>();
        UploadAttachmentModel uploadAttachmentModel = new UploadAttachmentModel();
        uploadAttachmentModel.setFileType("video");
        uploadAttachmentModel.setType("workConfirm");
        uploadAttachmentModel.setUrl(fileInfo.getUrl());
        uploadAttachmentModels.add(uploadAttachmentModel);
        // Each outcome below dismisses the progress dialog left open by uploadOrderVideo.
        ApiTool.addAttachments(headers, orderId, uploadAttachmentModels, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Log.e("addAttachments", errorMessage.getMessage());
                        DialogTool.showToast(getContext(), errorMessage.getMessage());
                    }
                });
            }


            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(getContext(), "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TakeOrdersTool.logOut(getContext());
                            }
                        }).show();
                    }
                });

            }

            // A failure of the call itself, as opposed to an error reply, only shows a general
            // message.
            @Override
            public void onError(Call call, Exception e, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(getContext(), "出错啦！");

                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // After the attachment is saved, the order's detail screen is opened for a
                        // result, so returning with RESULT_OK reloads the list.
                        Intent intent = new Intent(getContext(), WorkOrderDetailActivity.class);
                        intent.putExtra("ORDER_ID", orderId);
                        startActivityForResult(intent, OPEN_DETAIL_REQUEST);
                    }
                });
            }
        });
    }

    /**
     * 传入订单下标，处理线下工单完成
     */
    private void outLineOrderDone(int orderIndex) {
        // orderIndex is an index into mListItems, not a header-inclusive row position.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(getContext(), null, "处理中...", false);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // The index is copied into a final local because the success callback removes that row
        // later.
        final int index = orderIndex;
        int orderId = this.mListItems.get(orderIndex).getId();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));
        // Tells the server the order was paid offline; the list changes only on success.
        ApiTool.outLineOrderPay(headers, orderId, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(getActivity(), errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(getActivity(), "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TakeOrdersTool.logOut(getActivity());
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Removes the row at once, so it disappears before the reload finishes.
                        mListItems.remove(index);
                        workOrderItemAdapter.notifyDataSetChanged();
                        // The server's pages no longer hold this order, so page 1 is loaded again
                        // and later pages follow on from it.
                        mSwipeRefreshView.setRefreshing(true);
                        loadData();
                    }
                });
            }
        });
    }

    //支付
    private void payee() {
        // Opens the pay-type chooser with the fixed list of QR pay types; the choice returns under
        // PAY_REQUEST.
        Intent intent = new Intent(getContext(), ChoosePayTypeDialogActivity.class);
        intent.putExtra("payTypeList", ConstantUtil.getQRPayTypeArr());
        startActivityForResult(intent, PAY_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1982: video recording request
        if (requestCode == ImageVideoTool.CAPTURE_VIDEO_CODE && resultCode == RESULT_OK) {
            uploadOrderVideo();

        } else if ((requestCode == OPEN_DETAIL_REQUEST || requestCode == DO_FINISHED) && resultCode == RESULT_OK) {
            // Shows the spinner because loadData's response turns it off.
            mSwipeRefreshView.setRefreshing(true);
            loadData();

        }

        //订单详情返回 处理线下确认收取
        if (requestCode == OPEN_DETAIL_REQUEST && resultCode == ConstantUtil.ORDER_CLICK_DONE_RESULT_CODE) {
            // The index comes back header-inclusive, so 1 maps to mListItems index 0; values below
            // 1, including the default -1 when the extra is missing, are ignored.
            int index = data.getIntExtra("order_done_back", -1);
            if (index >= 1) {
                outLineOrderDone(index - 1);
            }
        }

        //支付类型
        if (requestCode == PAY_REQUEST && resultCode == RESULT_OK) {
            QRPayType qrPayType = (QRPayType) data.getSerializableExtra("payType");
            // Pay type "0" is handled as offline payment and asks for confirmation for the order
            // kept by the pay click; any other type asks the server for a QR code.
            if ("0".equals(qrPayType.getType())) {
                showConfirmDialog(currentPayIndex);
            } else {
                getQrCodeImg(qrPayType);
            }
        }
    }

    private void showConfirmDialog(final int index) {
        // Only the confirm button completes the order; cancel passes no listener and just closes
        // the dialog.
        DialogTool.getAlertDialog(getActivity(), "提示", "确认已完成线下支付？", "确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        outLineOrderDone(index);
                    }
                }, "取消", null).show();
    }


    /*获取二维码图片*/
    private void getQrCodeImg(QRPayType payType) {
        // Uses the order kept by payOrderStatusClicked, so the pay button must be tapped first.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(getContext(), null, "处理中...", false);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        currentItem.getOnsiteSetPrice();
        currentItem.getServiceSetPrice();
        // The amount requested for payment is the order's total set price.
        long totalSetPrice = currentItem.getTotalSetPrice();
        GetQRCodeRequestModel codeRequestModel = new GetQRCodeRequestModel();
        codeRequestModel.setId(currentItem.getId());
        codeRequestModel.setPayType("6");
        codeRequestModel.setPrePayAmount(totalSetPrice);
        // The chosen pay type is sent as the secondary type in the QR request.
        codeRequestModel.setSecPayType(payType.getType());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getContext()));
        ApiTool.getOrderQrCode(headers, codeRequestModel, new OrderQrCodeCallBack() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(getContext(), errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(getContext(), "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TakeOrdersTool.logOut(getContext());
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(final OrderQrCodeResponseContent response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before both outcomes, so it never stays open
                        // after a reply.
                        progressDialog.dismiss();
                        // With no data, no success part, or an empty QR URL, the dialog is
                        // dismissed and a message says so.
                        if (response.getData() == null || response.getData().getSuccess() == null
                                || TextUtils.isEmpty(response.getData().getSuccess().getQrcodeUrl())) {
                            //如果支付信息获取失败
                            DialogTool.showToast(getContext(), "获取支付信息失败");
                        } else {
                            // Started without a result, so closing the QR screen does not reload
                            // the list.
                            Intent intent = new Intent(getContext(), QrCodeShowDialogActivity.class);
                            intent.putExtra("qr_code_url", response.getData().getSuccess().getQrcodeUrl());
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }
}
