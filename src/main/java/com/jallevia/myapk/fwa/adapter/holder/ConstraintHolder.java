/*
 * Binds a SettingItem to an editable row: the condition label and remove button send clicks to the
 * holder, a colour strip shows getStyle(), and the value field writes every edit back into the
 * item's label. setItem calls the base first, so when it fills the field the watcher writes into
 * the newly bound item, not the previous one.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.appinfo.SettingItem;
import com.bluefile.yun.R;

public class ConstraintHolder extends BaseViewHolder {
    private TextView conditionText;
    private AutoCompleteTextView valueEdit;
    private View colorGroup;
    private View removeButton;

    public ConstraintHolder(OnItemClickListener listener, View itemView) {
        super(listener, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();

        conditionText = findView(R.id.tv_condition);
        valueEdit = findView(R.id.auto_tv_value);
        colorGroup = findView(R.id.view_group_color);
        removeButton = findView(R.id.ib_remove);

        conditionText.setOnClickListener(this);
        removeButton.setOnClickListener(this);

        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Assumes the bound item is a SettingItem; reads the field, which holds the same
                // text as s.
                SettingItem item = (SettingItem) getItem();

                item.setLabel(valueEdit.getText().toString());
            }
        });
    }

    @Override
    public void setItem(SelectableItem item) {
        super.setItem(item);

        if (item instanceof SettingItem) {
            SettingItem settingItem = (SettingItem) item;

            conditionText.setText(settingItem.getText());
            valueEdit.setText(settingItem.getLabel());
            colorGroup.setBackgroundColor(settingItem.getStyle());
        }
    }
}
