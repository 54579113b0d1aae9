/*
 * Shows the string array passed under the "LIST" extra as a one-line list, and returns the tapped
 * row's index under "INDEX" with RESULT_OK. Leaving without a tap gives the default cancelled
 * result.
 */
package com.elvario.taoanwang.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;

public class SingleChooseDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_choose);
        ListView list = findViewById(R.id.chooseLv);
        // Each string is shown in text1 of the platform's simple list-item layout.
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, android.R.id.text1,
                getIntent().getStringArrayExtra("LIST")));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Only the index is returned, so the caller maps it back to the array it passed
                // in.
                intent.putExtra("INDEX", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
