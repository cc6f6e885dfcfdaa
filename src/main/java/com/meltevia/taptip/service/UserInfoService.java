package com.meltevia.taptip.service;

/**
 * 修改用户资料: updateUserInfo / updateSchool, the same requests as AccountService2
 */
public class UserInfoService extends AccountService2 {
}
