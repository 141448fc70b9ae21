/* Stand-in for AndroidPicker's common picker dialog, its WheelPicker and popup bases (not served by
 * any registry): a bottom dialog with cancel and OK over one or more lists; a row click selects it,
 * OK hands the selection on. */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Builds a bottom-anchored dialog on each show() call. The setters only store fields that show()
 * reads, so they must be called before show(); changes after that don't reach an open dialog. The
 * selection array has one entry per column, each starting at 0. Subclasses share it, a row click
 * rewrites its column's entry and redraws that list, and OK dismisses the dialog before passing
 * the array to onSubmit. Cancel only dismisses, so onSubmit is not called.
 */
public abstract class PickerDialog {

    private final Activity activity;
    private final List<?>[] columns;
    final int[] selection;
    boolean equalColumns = true;
    int paddingH = 15;
    int paddingV = 10;
    private boolean canceledOnTouchOutside;
    private boolean dividerVisible;
    private boolean topLineVisible = true;
    private int topLineColor = Color.LTGRAY;
    private int dividerColor = Color.LTGRAY;
    private float lineHeight = 1;
    private int textSize = 16;
    private int textColorNormal = Color.GRAY;
    private int selectedTextColor = Color.BLACK;
    private int buttonColor = Color.BLACK;
    private int animationStyle;

    PickerDialog(Activity activity, List<?>... columns) {
        this.activity = activity;
        this.columns = columns;
        this.selection = new int[columns.length];
    }

    abstract void onSubmit(int[] selection);

    /** close when touched outside */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    /** lines between the rows */
    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    /** colour of the line under the top bar */
    public void setTopLineColor(int color) {
        topLineColor = color;
    }

    /** height of the lines, dp */
    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    /** colour of the lines between the rows */
    public void setDividerColor(int color) {
        dividerColor = color;
    }

    /** text size of the rows, sp */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /** text colour of the rows not selected */
    public void setTextColorNormal(int color) {
        textColorNormal = color;
    }

    /** text colour of the selected row */
    public void setTextColor(int color) {
        selectedTextColor = color;
    }

    /** line under the top bar */
    public void setTopLineVisible(boolean topLineVisible) {
        this.topLineVisible = topLineVisible;
    }

    /** text colour of the cancel and OK buttons */
    public void setButtonTextColor(int color) {
        buttonColor = color;
    }

    /** window animation style */
    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    /** show the dialog */
    public void show() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(activity);
        TextView cancel = button("取消");
        TextView submit = button("确定");
        bar.addView(cancel);
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(submit);
        root.addView(bar);
        if (topLineVisible) {
            View line = new View(activity);
            line.setBackgroundColor(topLineColor);
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(lineHeight)));
        }
        LinearLayout row = new LinearLayout(activity);
        for (int c = 0; c < columns.length; c++) {
            row.addView(column(c), equalColumns
                    ? new LinearLayout.LayoutParams(0, dp(200), 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(200)));
        }
        root.addView(row);
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (animationStyle != 0) {
            window.setWindowAnimations(animationStyle);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onSubmit(selection);
            }
        });
        dialog.show();
    }

    private TextView button(String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(buttonColor);
        button.setTextSize(textSize);
        button.setPadding(dp(paddingH), dp(paddingV), dp(paddingH), dp(paddingV));
        return button;
    }

    private ListView column(final int c) {
        final ListView listView = new ListView(activity);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return columns[c].size();
            }

            @Override
            public Object getItem(int position) {
                return columns[c].get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = convertView == null ? new TextView(activity) : (TextView) convertView;
                text.setGravity(Gravity.CENTER);
                text.setTextSize(textSize);
                text.setPadding(dp(paddingH), dp(paddingV), dp(paddingH), dp(paddingV));
                text.setText(String.valueOf(getItem(position)));
                text.setTextColor(position == selection[c] ? selectedTextColor : textColorNormal);
                return text;
            }
        };
        listView.setAdapter(adapter);
        listView.setDivider(dividerVisible ? new ColorDrawable(dividerColor) : null);
        listView.setDividerHeight(dividerVisible ? dp(lineHeight) : 0);
        listView.setSelection(selection[c]);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selection[c] = position;
                adapter.notifyDataSetChanged();
            }
        });
        return listView;
    }

    private int dp(float value) {
        return Math.max(1, Math.round(value * activity.getResources().getDisplayMetrics().density));
    }
}
