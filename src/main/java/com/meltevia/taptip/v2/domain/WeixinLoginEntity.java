/*
 * Response type of weixinLogin: the base response fields plus the returned User.
 */
package com.meltevia.taptip.v2.domain;

import com.meltevia.taptip.domain.User;

public class WeixinLoginEntity extends BaseResponseEntity {

    User data;

    public User getData() {
        return data;
    }

    public void setData(User data) {
        this.data = data;
    }
}
