package com.meltevia.taptip.v2.domain;

import com.meltevia.taptip.domain.User;

/**
 * Reply of the WeChat login; data is the logged-in User.
 */
public class LoginEntity extends BaseResponseEntity {

    User data;

    public User getData() {
        return data;
    }
}
