package com.ctrip.ubt.mobile.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of one record in a JSON package: its positional field values, and the id of the stored
 * row it came from (used to ack the row once the package is sent).
 */
public class Body implements Serializable {
    private static final long serialVersionUID = -4367913457263711526L;

    private int id;
    private List<Object> data = new ArrayList<Object>();

    public Body() {
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data == null ? new ArrayList<Object>() : data;
    }

    public void addData(Object o) {
        data.add(o);
    }
}
