/*
 * Response body for fan and following lists: the msg and status fields from BaseResponseEntity
 * plus a list of AttentionItem.
 */
package com.meltevia.taptip.v2.domain;

import com.meltevia.taptip.domain.AttentionItem;

import java.util.List;

public class FansListEntity extends BaseResponseEntity {

    List<AttentionItem> data;

    public List<AttentionItem> getData() {
        return data;
    }

    public void setData(List<AttentionItem> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Labels itself "ResponseEntity" and embeds the list's own toString, printing null data as
        // 'null'.
        return "ResponseEntity{" +
                "msg='" + msg + '\'' +
                ", status='" + status + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
