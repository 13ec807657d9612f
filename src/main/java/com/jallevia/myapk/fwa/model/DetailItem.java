package com.jallevia.myapk.fwa.model;

public class DetailItem extends BaseItem
{
    private String extra;

    public DetailItem()
    {

    }

    /**
     * The note is stored as the subtitle.
     */
    public DetailItem(String note)
    {
        this.subtitle = note;
    }

    @Override
    public int getLimit()
    {
        // A limit of zero or below counts as unset and reports 10000.
        return limit > 0? limit : 10000;
    }

    public void setNote(String note)
    {
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public String getExtra()
    {
        return extra;
    }
}
