/*
 * Shows the pay types passed under the "payTypeList" extra and lets the user pick one. A tap on a
 * row stores that type. OK returns it under "payType" with RESULT_OK, or shows a toast if nothing
 * has been picked yet. Cancel finishes without a result, so the caller gets the default cancelled
 * result.
 */
package com.elvario.taoanwang.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.ChoosePayTypeAdapter;
import com.elvario.taoanwang.models.QRPayType;

import java.util.ArrayList;

public class ChoosePayTypeDialogActivity extends AppCompatActivity {
    /**
     * Replaced by the list from the intent, so the empty list here is used only when no intent is
     * present.
     */
    private ArrayList<QRPayType> mList = new ArrayList<>();//数据源
    private ListView listView;
    private Button cancelBtn,okBtn;
    private ChoosePayTypeAdapter adapter;
    private QRPayType payType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_pay_type);
        getIntentData();
        initContentView();
        initOnclickListener();
    }


    private void getIntentData(){
        if (getIntent()!=null){
            mList = (ArrayList<QRPayType>) getIntent().getSerializableExtra("payTypeList");
        }
    }

    private void initContentView(){
        listView = findViewById(R.id.listView);
        cancelBtn = findViewById(R.id.cancelBtn);
        okBtn = findViewById(R.id.okBtn);

        // The adapter gets the same list object that row clicks index into, so a position from a
        // click maps straight to an entry.
        adapter = new ChoosePayTypeAdapter(this,mList);
        listView.setAdapter(adapter);
    }

    private void initOnclickListener(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the last tapped row is kept; tapping another row replaces the choice.
                payType = mList.get(i);
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null choice means no row has been tapped since the screen opened.
                if (payType == null){
                    Toast.makeText(ChoosePayTypeDialogActivity.this,"请先选择支付方式",Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("payType",payType);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
            }
        });
    }
}
