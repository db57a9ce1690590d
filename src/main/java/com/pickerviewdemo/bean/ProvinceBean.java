package com.pickerviewdemo.bean;

import com.bigkoo.pickerview.model.IPickerViewData;

/**
 * One entry of an options picker. The picker shows its name.
 */
public class ProvinceBean implements IPickerViewData {
    private long id;
    private String name;
    private String description;
    private String others;

    public ProvinceBean(long id, String name, String description, String others) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.others = others;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }
}
