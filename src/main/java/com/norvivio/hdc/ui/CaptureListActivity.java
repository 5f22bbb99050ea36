/*
 * Shows stored captures in a two-column grid loaded from DBManager, optionally filtered by one NVR
 * id, and lets the user switch between browsing and a select mode for deleting or sharing.
 * getCaptureList refills the shared mListData in place, and the adapter holds that same list
 * object, so each reload appears after notifyDataSetChanged. In normal mode a tap opens
 * PicActivity with the whole list and the tapped position. In select mode a tap toggles the item's
 * isCheck flag. A local delete broadcast carrying an idx removes the matching entry; the receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.norvivio.hdc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.duks.suho.R;
import com.norvivio.hdc.SuhoConfig;
import com.norvivio.hdc.common.GridSpacingItemDecoration;
import com.norvivio.hdc.common.Utils;
import com.norvivio.hdc.data.CaptureInfo;
import com.norvivio.hdc.data.DBManager;

import java.io.File;
import java.util.ArrayList;

public class CaptureListActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView iv_top_right, iv_share, iv_cancel;
    private TextView tv_category;

    /**
     * Distinct NVR entries used to build the category picker. Entry i here maps to dialog row i +
     * 1, because row 0 is the unfiltered choice.
     */
    private ArrayList<CaptureInfo> mCategoryList;
    /**
     * The one list that both this activity and the adapter read. It is cleared and refilled, never
     * replaced, so the adapter's reference stays valid.
     */
    private ArrayList<CaptureInfo> mListData;
    private RecyclerView mRecyclerView;
    private CaptureListAdapter mAdapter;

    /**
     * Display modes shared with CaptureListAdapter, which shows check box images only in
     * TYPE_SELECT.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SELECT = 1;
    private int mType = TYPE_NORMAL;

    /**
     * NVR id filter passed to DBManager.getCaptureList. It is null at start and after choosing the
     * first category row, which means no filter.
     */
    private String mSelectNvrId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_list);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_top_right).setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
        iv_top_right = findViewById(R.id.iv_top_right);
        iv_share = findViewById(R.id.iv_share);
        iv_cancel = findViewById(R.id.iv_cancel);

        tv_category = findViewById(R.id.tv_category);
        tv_category.setOnClickListener(this);

        mListData = new ArrayList<>();
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // Uses the same span count of 2 as the layout manager, with 15dp of spacing converted to
        // pixels for this screen's density.
        GridSpacingItemDecoration gridItemDecoration = new GridSpacingItemDecoration(2, Utils.getDpToPix(CaptureListActivity.this, 15), false);
        mRecyclerView.addItemDecoration(gridItemDecoration);

        // The adapter is given mListData itself, so later changes to the list appear once a notify
        // method is called.
        mAdapter = new CaptureListAdapter(CaptureListActivity.this, mListData);
        mAdapter.setCallback(new CaptureListAdapter.Callback() {
            @Override
            public void onItemClick(int position, CaptureInfo item) {
                // In select mode a tap only flips the flag and redraws all rows; no screen is
                // opened.
                if (mType == TYPE_SELECT) {
                    if (item.isCheck) {
                        item.isCheck = false;
                    } else {
                        item.isCheck = true;
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(CaptureListActivity.this, PicActivity.class);
                    Bundle bundle = new Bundle();
                    // The full current list is sent along with the index. For example, position 3
                    // opens the viewer on the fourth capture of the filtered list.
                    bundle.putParcelableArrayList("capture_list", mListData);
                    bundle.putInt("position", position);
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // This must come after the adapter is created, because getCaptureList calls
        // notifyDataSetChanged on it.
        getCaptureList();

        // Listens for local delete broadcasts. Without the matching unregister in onDestroy, the
        // receiver would outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(SuhoConfig.ACTION_DELETE_CAPTUREINFO));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Removes at most one entry whose idx equals the broadcast's idx extra. A missing extra gives
     * -1, which matches only an entry whose idx is -1. The break right after remove ends the loop
     * before the iterator is touched again, which avoids a ConcurrentModificationException.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SuhoConfig.ACTION_DELETE_CAPTUREINFO.equals(action)) {
                int idx = intent.getIntExtra("idx", -1);
                for (CaptureInfo item : mListData) {
                    if (item.getIdx() == idx) {
                        mListData.remove(item);
                        break;
                    }
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Reloads both the category list and the captures for the current filter from the database. It
     * runs at start, after a category choice and after a delete. The old CaptureInfo objects,
     * along with their isCheck flags, are replaced by the ones the database returns.
     */
    private void getCaptureList() {
        DBManager dbManager = DBManager.createInstance(this);
        mCategoryList = dbManager.getCaptureListNvrNames();
        mListData.clear();
        ArrayList<CaptureInfo> list = dbManager.getCaptureList(mSelectNvrId);
        mListData.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_category:
                // Builds one more row than there are categories. Row 0 is the unfiltered option
                // and row i + 1 holds the name of mCategoryList entry i, so 3 NVRs give an array
                // of 4.
                String[] datas = new String[mCategoryList.size() + 1];
                datas[0] = "- 전체 -";
                for (int i = 0; i < mCategoryList.size(); i++) {
                    datas[i + 1] = mCategoryList.get(i).getNvrName();
                }

                new AlertDialog.Builder(this).setItems(datas, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) { //전체
                            mSelectNvrId = null;
                        } else {
                            // Shifts by one to skip the unfiltered row; for example, which = 2
                            // selects mCategoryList index 1.
                            mSelectNvrId = mCategoryList.get(which - 1).getNvrId();
                        }
                        // The label takes the chosen row's text, then the grid is reloaded for the
                        // new filter.
                        tv_category.setText(datas[which]);
                        getCaptureList();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).create().show();
                break;

            // The same button enters select mode on the first press and asks to delete the checked
            // items on the next.
            case R.id.iv_top_right:
                if (mType == TYPE_NORMAL) {
                    iv_top_right.setImageResource(R.drawable.delete_icon_n);
                    iv_share.setVisibility(View.VISIBLE);
                    iv_cancel.setVisibility(View.VISIBLE);
                    mType = TYPE_SELECT;
                    mAdapter.setType(mType);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Collects the checked items before the dialog opens, and the dialog message
                    // shows their count. That count may be 0; confirming then deletes nothing but
                    // still returns to normal mode.
                    int size = 0;
                    final ArrayList<CaptureInfo> list = new ArrayList<>();
                    for (CaptureInfo info : mListData) {
                        if (info.isCheck) {
                            list.add(info);
                            size++;
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(size + "개 항목을 삭제하시겠습니까?");
                    builder.setPositiveButton("삭제하기", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes each selected row by its idx, then returns to normal mode
                            // and reloads from the database so the grid reflects the deletions.
                            DBManager manager = DBManager.createInstance(CaptureListActivity.this);
                            for (CaptureInfo item : list) {
                                manager.deleteCaptureList(item.getIdx());
                            }
                            iv_top_right.setImageResource(R.drawable.select_icon_n);
                            iv_share.setVisibility(View.GONE);
                            iv_cancel.setVisibility(View.GONE);
                            mType = TYPE_NORMAL;
                            mAdapter.setType(mType);
                            getCaptureList();
                        }
                    });
                    builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    builder.show();
                }
                break;

            case R.id.iv_cancel:
                // Clears every check before leaving select mode, so old selections do not reappear
                // the next time select mode is entered.
                for (CaptureInfo info : mListData) info.isCheck = false;
                iv_top_right.setImageResource(R.drawable.select_icon_n);
                iv_share.setVisibility(View.GONE);
                iv_cancel.setVisibility(View.GONE);
                mType = TYPE_NORMAL;
                mAdapter.setType(mType);
                mAdapter.notifyDataSetChanged();
                break;

            case R.id.iv_share:
                // Shares only the checked captures. With none checked, it returns without starting
                // anything.
                ArrayList<CaptureInfo> dataList = new ArrayList<>();
                int size = 0;
                for (CaptureInfo info : mListData) {
                    if (info.isCheck) {
                        dataList.add(info);
                        size++;
                    }
                }

                if (size == 0) {
                    return;
                }

                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The grant flag lets the receiving app open the content URIs built below.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");

                ArrayList<Uri> fileUris = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    File file = new File(dataList.get(i).getPath());
                    // Turns each capture path into a content URI through the FileProvider whose
                    // authority is the package name plus ".provider". That provider must be
                    // declared with this authority and must cover the file's directory, or
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    fileUris.add(photoURI);
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                startActivity(Intent.createChooser(intent, "Share images to.."));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In select mode, Back acts like the cancel button, clearing checks and returning to
        // normal mode; only in normal mode does it close the screen.
        if(mType == TYPE_SELECT){
            for (CaptureInfo info : mListData) info.isCheck = false;
            iv_top_right.setImageResource(R.drawable.select_icon_n);
            iv_share.setVisibility(View.GONE);
            iv_cancel.setVisibility(View.GONE);
            mType = TYPE_NORMAL;
            mAdapter.setType(mType);
            mAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }
}
