/*
 * Lists the image files in the directory returned by BitmapUtil.getSDPath and lets the user open
 * or delete them. getData scans that directory, turning each image file into a BrowserPicViewModel
 * whose name, date, size and path come from the file, and onCreate hands the list to a
 * BrowserPicAdapter that backs the ListView. A tap sends the row's full path to
 * PreviewPhotoActivity under the "path" extra. A long press asks for confirmation, deletes through
 * BitmapUtil.delFile and, on success, rescans the directory and pushes the new list through
 * replaceData.
 */
package com.normelor.receive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldenia.normelor.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BrowserPicActivity extends Activity {

    private ListView list_view_browser_pic;
    private View empty;

    private BrowserPicAdapter mAdapter;

    /**
     * Pattern that the part of a file name before its first dot must match for getData to turn it
     * into an epoch-millisecond name.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_pic);

        list_view_browser_pic = this.findViewById(R.id.list_view_browser_pic);

        empty = this.findViewById(R.id.empty);

        // The empty view appears whenever the adapter reports zero rows, for example when the
        // directory is missing or holds no image files.
        list_view_browser_pic.setEmptyView(empty);

        List<BrowserPicViewModel> mData = getData();
        // The adapter keeps this same list object, so later replaceData calls change it in place.
        mAdapter = new BrowserPicAdapter(this, mData);
        Log.e("browser_test", mData.size() + "");
        list_view_browser_pic.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        list_view_browser_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BrowserPicViewModel mData = (BrowserPicViewModel) mAdapter.getItem(position);
                startActivity(new Intent(BrowserPicActivity.this, PreviewPhotoActivity.class).putExtra("path", mData.getPicPath()));
            }
        });

        list_view_browser_pic.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final BrowserPicViewModel mData = (BrowserPicViewModel) mAdapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(BrowserPicActivity.this);
                builder.setTitle(getString(R.string.tip))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // delFile gets only the file name, not the full path, plus this
                                // activity as context; the directory is rescanned only when it
                                // reports success, so a failed delete leaves the rows as they
                                // were.
                                if (BitmapUtil.delFile(new File(mData.getPicPath()).getName(), BrowserPicActivity.this)) {
                                    mAdapter.replaceData(getData());
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).setMessage(getString(R.string.confirm_delete));
                builder.show();
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * get listdata
     */
    private List<BrowserPicViewModel> getData() {

        // Each call builds a new list as a snapshot of the directory; rows follow the order
        // listFiles returns, which is not guaranteed to be sorted.
        List<BrowserPicViewModel> mData = new ArrayList<BrowserPicViewModel>();
        // getImage
        String path = BitmapUtil.getSDPath(this) + File.separator;
        File f = new File(path);
        File[] files = f.listFiles();
        // listFiles returns null when the path is not a readable directory, and an empty list is
        // returned in that case.
        if (files == null) {
            return mData;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (checkIsImageFile(file.getPath())) {
                BrowserPicViewModel model = new BrowserPicViewModel();
                // Splits on literal dots: index 0 is taken as the date text and index 1 as the
                // suffix, so a.b.jpg yields suffix b, not jpg.
                String[] fileNames = file.getName().split("\\.");
                String picDate = fileNames[0];// date
                StringBuffer picNameBuffer = new StringBuffer();
                try {
                    // On success the name becomes the parsed instant in epoch milliseconds; a
                    // prefix such as photo fails to parse and leaves the buffer empty.
                    picNameBuffer.append(df.parse(picDate).getTime() + "");
                } catch (ParseException e) {
                    // name stays empty when the file name is not a date
                }
                // The suffix is added only when parsing produced a name, so an unparsable file
                // gets an empty name, not a bare suffix.
                if (fileNames.length > 1 && !TextUtils.isEmpty(picNameBuffer.toString())) {
                    picNameBuffer.append(".");
                    picNameBuffer.append(fileNames[1]);
                }
                model.setPicName(picNameBuffer.toString());// name
                // The date column shows the raw prefix text, not the parsed value.
                model.setPicDate(picDate);// date
                model.setPicSize(FileSizeUtils.getFileOrFilesSize(file.getPath(), 2) + "kb");// size
                model.setPicPath(file.getPath());// path
                mData.add(model);
            }
        }

        return mData;
    }

    /**
     * Check is image file
     *
     */
    @SuppressLint("DefaultLocale")
    private boolean checkIsImageFile(String fName) {
        boolean isImageFile = false;
        // get file name suffix，Verify match
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        if (end.equals("jpg") || end.equals("png") || end.equals("gif") || end.equals("jpeg") || end.equals("bmp")) {
            isImageFile = true;
        } else {
            isImageFile = false;
        }
        return isImageFile;
    }

    /**
     * class ViewModel
     */
    class BrowserPicViewModel {
        private String picName;
        private String picDate;
        private String picSize;
        private String picPath;

        public String getPicName() {
            return picName;
        }

        public void setPicName(String picName) {
            this.picName = picName;
        }

        public String getPicDate() {
            return picDate;
        }

        public void setPicDate(String picDate) {
            this.picDate = picDate;
        }

        public String getPicSize() {
            return picSize;
        }

        public void setPicSize(String picSize) {
            this.picSize = picSize;
        }

        public String getPicPath() {
            return picPath;
        }

        public void setPicPath(String picPath) {
            this.picPath = picPath;
        }
    }

    /**
     * Adapter
     */
    class BrowserPicAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * The constructor replaces this initial list with the caller's list, which the adapter
         * then reads and changes directly.
         */
        private List<BrowserPicViewModel> data = new ArrayList<BrowserPicViewModel>();

        public BrowserPicAdapter(Context context, List<BrowserPicViewModel> mData) {
            this.inflater = LayoutInflater.from(context);
            this.data = mData;
        }

        /**
         * refresh data
         */
        public void replaceData(List<BrowserPicViewModel> mData) {
            // A null argument is treated as an empty list.
            if (mData == null) {
                mData = new ArrayList<BrowserPicViewModel>();
            }
            // Rows are refilled and the view notified only while the current list holds rows; once
            // it is empty, later calls change nothing.
            if (!data.isEmpty()) {
                data.clear();
                data.addAll(mData);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they do not stay with an item across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewModel viewModel;
            // Each row view is inflated once and its child views are cached in the tag, so
            // recycled rows skip the findViewById lookups.
            if (convertView == null) {
                viewModel = new ViewModel();
                convertView = inflater.inflate(R.layout.item_broser_pic, null);
                viewModel.iv = convertView.findViewById(R.id.iv_item_browser_pic);
                viewModel.tvName = convertView.findViewById(R.id.tv_name_item_browser_pic);
                viewModel.tvDate = convertView.findViewById(R.id.tv_date_item_browser_pic);
                viewModel.tvSize = convertView.findViewById(R.id.tv_size_item_browser_pic);
                convertView.setTag(viewModel);
            } else {
                viewModel = (ViewModel) convertView.getTag();
            }

            final BrowserPicViewModel mData = data.get(position);
            viewModel.tvName.setText(mData.getPicName());
            viewModel.tvDate.setText(mData.getPicDate());
            viewModel.tvSize.setText(mData.getPicSize());
            // The thumbnail is loaded from its path every time a row is bound, including when a
            // recycled row scrolls back into view.
            viewModel.iv.setImageBitmap(BitmapUtil.getBitmapFromSDCard(mData.getPicPath()));
            return convertView;
        }

        class ViewModel {
            ImageView iv;
            TextView tvName, tvDate, tvSize;
        }
    }

}
