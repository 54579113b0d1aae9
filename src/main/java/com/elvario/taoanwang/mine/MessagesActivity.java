/*
 * Lists the user's messages page by page and opens a detail screen for a tapped one. initView
 * builds the list and the refresh view, wires the pull-to-refresh and load-more listeners, then
 * starts the first load. loadData reloads page 1 and replaces the list, while loadMoreData appends
 * the next page. Both share currentIndex (the last page loaded) and isLast (all items fetched),
 * and both send the stored access token. An auth error shows a dialog whose OK button logs the
 * user out.
 */
package com.elvario.taoanwang.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.MessageItemAdapter;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.MessageContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.MessageContent;
import com.elvario.taoanwang.models.MessageModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.SwipeRefreshView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesActivity extends BaseTitleActivity {

    /**
     * Page size sent with each request; it is also given to the refresh view as its item count.
     */
    private static final int PAGE_SIZE = 20;
    private SwipeRefreshView mSwipeRefreshView;
    /**
     * Rows in list order. Item clicks index into this list by position, and each load clears it or
     * appends to it before notifying the adapter.
     */
    private ArrayList<MessageModel> mListItems;
    private MessageItemAdapter messageItemAdapter;
    /**
     * Number of the last page loaded, starting at 1. Load-more asks for currentIndex + 1 and only
     * advances it on success, so a failed page is asked for again next time.
     */
    private int currentIndex = 1;
    /**
     * True once the list size equals the server total; after that, load-more makes no request.
     */
    private boolean isLast = false;

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // The list and refresh view must exist before listeners are set and before loadData's
        // callbacks touch them.
        initListView();
        initSwipeRefreshView();
        initEvent();
        loadData();
    }

    private void initListView() {
        mListItems = new ArrayList<>();
        messageItemAdapter = new MessageItemAdapter(getApplicationContext(), mListItems);
        ListView listView = findViewById(R.id.lv);
        listView.setAdapter(messageItemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageModel messageModel = mListItems.get(position);
                Intent intent = new Intent(MessagesActivity.this, MessageDetailActivity.class);
                // The whole model goes in the extra under "MESSAGE", the key MessageDetailActivity
                // reads it from.
                intent.putExtra("MESSAGE", messageModel);
                startActivity(intent);
            }
        });
    }

    private void initSwipeRefreshView() {
        mSwipeRefreshView = findViewById(R.id.srl);
        mSwipeRefreshView.setProgressBackgroundColorSchemeResource(android.R.color.white);
        mSwipeRefreshView.setColorSchemeResources(R.color.color_3C82FC);
        mSwipeRefreshView.setItemCount(PAGE_SIZE);
        mSwipeRefreshView.measure(0,0);
        // Shows the spinner for the first load started from initView; loadData's callbacks turn it
        // off.
        mSwipeRefreshView.setRefreshing(true);
    }

    private void initEvent() {
        mSwipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        mSwipeRefreshView.setOnLoadMoreListener(new SwipeRefreshView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });
    }

    private void loadData() {
        // Resetting to page 1 makes a pull-to-refresh start over from the first page.
        currentIndex = 1;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getMessageList(headers, PAGE_SIZE, currentIndex, new MessageContentCallback() {
            @Override
            public void onResponse(MessageContent response, int code) {
                // Clearing before adding makes a refresh replace the list instead of appending
                // duplicates of page 1.
                mListItems.clear();
                mListItems.addAll(response.getData().getList());
                messageItemAdapter.notifyDataSetChanged();
                if (mSwipeRefreshView.isRefreshing()) {
                    mSwipeRefreshView.setRefreshing(false);
                }
                currentIndex = 1;
                // Example: with a total of 45, page 1 gives 20 items, so isLast is false. With a
                // total of 20 or less, page 1 alone sets it true.
                isLast = mListItems.size() == response.getData().getTotal();
            }

            @Override
            public void onAuthError(String errorMsg) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshView.isRefreshing()) {
                            mSwipeRefreshView.setRefreshing(false);
                        }
                        // The spinner is stopped first so it does not keep running behind this
                        // dialog, whose OK button logs out.
                        Dialog dialog = DialogTool.getOKAlertDialog(MessagesActivity.this, "提醒", errorMsg, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(MessagesActivity.this);
                            }
                        });
                        dialog.show();
                    }
                });
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                if (mSwipeRefreshView.isRefreshing()) {
                    mSwipeRefreshView.setRefreshing(false);
                }
                // Network errors only show a toast; the list keeps what it had.
                DialogTool.showToast(MessagesActivity.this, errorMessage.getMessage());
            }
        });
    }

    private void loadMoreData() {
        // Example with 45 items in total: page 2 brings the list to 40 and currentIndex to 2. Page
        // 3 brings it to 45, which sets isLast, and later load-more events only clear the loading
        // state.
        if (!isLast) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
            ApiTool.getMessageList(headers, PAGE_SIZE, currentIndex + 1, new MessageContentCallback() {
                @Override
                public void onResponse(MessageContent response, int code) {
                    mListItems.addAll(response.getData().getList());
                    messageItemAdapter.notifyDataSetChanged();
                    // Loading is cleared here and in both error paths so the view can trigger
                    // another load-more.
                    mSwipeRefreshView.setLoading(false);
                    currentIndex += 1;
                    isLast = mListItems.size() == response.getData().getTotal();
                }

                @Override
                public void onAuthError(String errorMsg) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            mSwipeRefreshView.setLoading(false);
                            Dialog dialog = DialogTool.getOKAlertDialog(MessagesActivity.this, "提醒", errorMsg, "好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TakeOrdersTool.logOut(MessagesActivity.this);
                                }
                            });
                            dialog.show();
                        }
                    });
                }

                @Override
                public void onError(ErrorMessage errorMessage) {
                    mSwipeRefreshView.setLoading(false);
                    DialogTool.showToast(MessagesActivity.this, errorMessage.getMessage());
                }
            });
        }else {
            // Nothing is left to fetch, but setLoading(false) is still needed so the load-more
            // state is cleared.
            mSwipeRefreshView.setLoading(false);
        }
    }


    @Override
    protected int getLayOutId() {
        return R.layout.activity_messages;
    }

    @Override
    protected String getMyTitle() {
        return "消息";
    }
}
