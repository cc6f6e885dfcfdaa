// Stand-in for the TapTip backend's logic: users, sessions (tickets), posts, comments, likes,
// collections, follows, messages, captchas and RSA key pairs, all kept in memory. Every reply is
// computed from what is stored. Typed as the app's beans read it: User numbers and booleans, Post
// fields all strings, CommentItem "1"/"0", message fields strings, FansInfo and AttentionItem booleans.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Keeps every store in plain collections and answers through call, which is synchronized, so only
 * one request at a time reads or changes them; ids come from the four counters and every answer is
 * wrapped by reply.
 */
class Backend {

    /**
     * The three status strings of the envelope; INVALID is sent only by call, when a session path
     * comes without a known ticket.
     */
    static final String OK = "EXECUTE_SUCCESS";
    static final String FAIL = "EXECUTE_FAIL";
    static final String INVALID = "USER_INVALID";
    /** How the backend answers dates. */
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    /** Last captcha sent to each phone, read by tests as a user reads the SMS. */
    static final Map<String, String> LAST_CAPTCHA = new ConcurrentHashMap<String, String>();

    /** User text fields, "" until set; the client's User bean reads them all. */
    private static final String[] USER_TEXT = {"affectiveState", "avatar", "birthday", "device", "deviceToken",
            "enterSchoolTime", "hobbyLabels", "homeCity", "homeProvince", "inCity", "inCountry", "inProvince",
            "nickName", "osType", "personalLabels", "registTime", "school", "special", "status", "viewPhone",
            "wechatUnionid"};
    /** What user/edit.co may change (each profile screen sends one of them with the base fields). */
    private static final String[] EDIT_TEXT = {"avatar", "affectiveState", "homeProvince",
            "enterSchoolTime", "hobbyLabels", "school", "nickName", "inCountry", "inCity", "device"};
    /**
     * Numeric profile fields; editUser stores them as ints through n, so a value that is not a
     * number is stored as 0.
     */
    private static final String[] EDIT_NUMBER = {"inCountryId", "inCityId", "schoolId"};
    /** The paths that need a known ticket (all but common/*). */
    private static final List<String> SESSION_PATHS = Arrays.asList("user/info.co", "user/edit.co",
            "user/edit/device.co", "user/edit/phone.co", "user/edit/password.co", "user/feedback.co", "user/init.co",
            "push/remove.co", "message/list.co", "post/list.co", "post/get.co", "post/post.co", "post/remove.co",
            "post/good.co", "post/un_good.co", "post/collect.co", "post/un_collect.co", "comment/list.co",
            "comment/comment.co", "comment/good.co", "comment/un_good.co", "follow/follow.co", "follow/un_follow.co",
            "follow/fans.co", "follow/follows.co");

    /**
     * One user: id is the key in users, password is the decrypted plain text that login compares,
     * and email and phoneCountryId stay outside u, so they never appear in a User reply.
     */
    static class Account {
        int id;
        /** The User fields as the client reads them; ticket and counts are added per reply. */
        final JSONObject u = new JSONObject(true);
        String password = "";
        String email = "";
        String phoneCountryId = "";
    }

    /**
     * One post: f holds the string fields publish copied from the request, and the three sets hold
     * user ids, so a repeated like, collect or view by the same user counts once.
     */
    static class Post {
        int id;
        int userId;
        Map<String, String> f = new HashMap<String, String>();
        boolean anonymous;
        boolean internal;
        String date;
        final Set<Integer> likes = new LinkedHashSet<Integer>();
        final Set<Integer> collectors = new LinkedHashSet<Integer>();
        final Set<Integer> viewers = new LinkedHashSet<Integer>();
        final List<Comment> comments = new ArrayList<Comment>();
    }

    /**
     * A comment lives in its post's list, and its position there gives its floor number in
     * listComments.
     */
    static class Comment {
        int id;
        int userId;
        String content;
        String homeProvince;
        String fromSchool;
        String schoolId;
        boolean anonymous;
        String date;
        final Set<Integer> likes = new LinkedHashSet<Integer>();
    }

    /**
     * A notice made by notify; postId and commentId are 0 when there is none, which works because
     * the counters start ids at 1, and read turns true once listMessages has returned it.
     */
    static class Message {
        int id;
        int toUserId;
        int fromUserId;
        String type;
        int postId;
        int commentId;
        boolean like;
        boolean hide;
        String content;
        String date;
        boolean read;
    }

    private final JSONObject config;
    private final Map<Integer, Account> users = new LinkedHashMap<Integer, Account>();
    /**
     * Ticket -> user id; each login or register adds a new ticket, so one user may hold several
     * until endSessions drops them all.
     */
    private final Map<String, Integer> tickets = new HashMap<String, Integer>();
    /**
     * Entries are only added, so one uuid can decrypt several fields, as changePassword does with
     * two.
     */
    private final Map<String, KeyPair> keys = new HashMap<String, KeyPair>();
    /** "TYPE:phone" -> code; a code is used up by the request it lets through. */
    private final Map<String, String> captchas = new HashMap<String, String>();
    /** Oldest first; lists walk it backwards for newest first. */
    private final List<Post> posts = new ArrayList<Post>();
    /** fan id -> ids of the users followed. */
    private final Map<Integer, Set<Integer>> following = new HashMap<Integer, Set<Integer>>();
    private final List<Message> messages = new ArrayList<Message>();
    private final List<String> feedback = new ArrayList<String>();
    /**
     * Used only for captcha codes.
     */
    private final Random random = new Random();
    /**
     * Each is pre-incremented before use, so the first user, post, comment and message get id 1.
     */
    private int userSeq, postSeq, commentSeq, messageSeq;

    /**
     * config is sent back as the common/config.co data and must hold the countrys array that
     * setPhone reads.
     */
    Backend(JSONObject config) {
        this.config = config;
    }

    /** Answers one *.co path (relative to the base), or null when the path is not served. */
    synchronized JSONObject call(String path, Map<String, String> p) throws Exception {
        // The common paths come first and take no ticket, so they answer when no session exists.
        switch (path) {
            case "common/public_key.co": return publicKey();
            case "common/config.co": return reply(OK, "", config, null);
            case "common/captcha/phone.co": return sendCaptcha(p);
            case "common/register.co": return register(p);
            case "common/login.co": return login(p);
            case "common/login/weixin.co": return wechatLogin(p);
            case "common/reset/password.co": return resetPassword(p);
        }
        // A missing ticket reads as "" through s, an unknown ticket gives null from tickets.get,
        // and users.get(null) then gives null, so me is null in both cases.
        Account me = users.get(tickets.get(s(p, "ticket")));
        // Every path in the second switch is listed in SESSION_PATHS, so me is not null in any of
        // its branches.
        if (me == null && SESSION_PATHS.contains(path)) {
            return reply(INVALID, "登录已失效，请重新登录", null, null);
        }
        switch (path) {
            case "user/info.co": return userInfo(p, me);
            case "user/edit.co": return editUser(p, me);
            // Only the push token changes; the reply carries no data, just the envelope.
            case "user/edit/device.co": me.u.put("deviceToken", s(p, "deviceToken")); return reply(OK, "", null, me);
            case "user/edit/phone.co": return editPhone(p, me);
            case "user/edit/password.co": return changePassword(p, me);
            case "user/feedback.co": return feedback(p, me);
            case "user/init.co": return initUser(p, me);
            case "push/remove.co": return reply(OK, "", null, me);
            case "message/list.co": return listMessages(me);
            case "post/list.co": return listPosts(p, me);
            case "post/get.co": return getPost(p, me);
            case "post/post.co": return publish(p, me);
            case "post/remove.co": return removePost(p, me);
            case "post/good.co": return likePost(p, me, true);
            case "post/un_good.co": return likePost(p, me, false);
            case "post/collect.co": return collect(p, me, true);
            case "post/un_collect.co": return collect(p, me, false);
            case "comment/list.co": return listComments(p, me);
            case "comment/comment.co": return comment(p, me);
            case "comment/good.co": return likeComment(p, me, true);
            case "comment/un_good.co": return likeComment(p, me, false);
            case "follow/follow.co": return follow(p, me, true);
            case "follow/un_follow.co": return follow(p, me, false);
            case "follow/fans.co": return listFans(p, me);
            case "follow/follows.co": return listFollows(p, me);
        }
        // An unknown path falls through both switches, so the caller gets null rather than a FAIL
        // envelope.
        return null;
    }

    // ---- common ----

    private JSONObject publicKey() throws Exception {
        // Each request makes a fresh 1024-bit pair under a new uuid; the client sends that uuid
        // back with the fields it encrypted.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String uuid = UUID.randomUUID().toString();
        keys.put(uuid, pair);
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        JSONObject data = new JSONObject(true);
        data.put("uuid", uuid);
        // Modulus and exponent go out as hex strings, so the client can rebuild the public key
        // from them.
        data.put("modulus", key.getModulus().toString(16));
        data.put("exponent", key.getPublicExponent().toString(16));
        return reply(OK, "", data, null);
    }

    /** RSA/ECB/PKCS1Padding over Base64 with the key pair of uuid; null when it cannot be read. */
    private String decrypt(String uuid, String base64) {
        // An unknown uuid or an empty field gives null without trying the cipher.
        KeyPair pair = keys.get(uuid);
        if (pair == null || base64.isEmpty()) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject sendCaptcha(Map<String, String> p) {
        String phone = s(p, "phone");
        String type = s(p, "type");
        if (phone.isEmpty()) {
            return reply(FAIL, "请输入手机号", null, null);
        }
        // The owner is looked up once: REGISTER and UPDATE_PHONE need a free number, and
        // RETRIEVE_PASSWORD needs a registered one.
        Account owner = byPhone(phone);
        if (("REGISTER".equals(type) || "UPDATE_PHONE".equals(type)) && owner != null) {
            return reply(FAIL, "该手机号已注册", null, null);
        }
        if ("RETRIEVE_PASSWORD".equals(type) && owner == null) {
            return reply(FAIL, "该手机号未注册", null, null);
        }
        // An unknown type passes both checks above, which only test the three known types, and is
        // refused here.
        if (!"REGISTER".equals(type) && !"UPDATE_PHONE".equals(type) && !"RETRIEVE_PASSWORD".equals(type)) {
            return reply(FAIL, "验证码类型错误", null, null);
        }
        // Six digits, zero-padded: for example, 42 becomes "000042".
        String code = String.format("%06d", random.nextInt(1000000));
        // The key is type plus phone, so a REGISTER code cannot pass a RETRIEVE_PASSWORD check; a
        // new request replaces the earlier code for the same key.
        captchas.put(type + ":" + phone, code);
        LAST_CAPTCHA.put(phone, code);
        System.out.println("[server] captcha for " + phone + ": " + code);
        return reply(OK, "验证码已发送", null, null);
    }

    private boolean captchaMatches(String type, String phone, String code) {
        // An empty code never matches, and when nothing is stored for the key, code.equals(null)
        // is false.
        return !code.isEmpty() && code.equals(captchas.get(type + ":" + phone));
    }

    /** Register always checks a REGISTER code: the client sends type "". */
    private JSONObject register(Map<String, String> p) {
        String phone = s(p, "phone");
        // The password is decrypted before the captcha is checked, so a bad password fails without
        // using up the code.
        String password = decrypt(s(p, "uuid"), s(p, "password"));
        if (password == null || password.isEmpty()) {
            return reply(FAIL, "密码无效", null, null);
        }
        // The captcha is checked before the phone is known to be free.
        if (!captchaMatches("REGISTER", phone, s(p, "captcha"))) {
            return reply(FAIL, "验证码错误", null, null);
        }
        if (byPhone(phone) != null) {
            return reply(FAIL, "该手机号已注册", null, null);
        }
        // The code is removed only after every check has passed, so a failed attempt leaves it
        // usable.
        captchas.remove("REGISTER:" + phone);
        // loginType 1 marks a phone account; wechatLogin creates loginType 2.
        Account a = newAccount(1);
        a.password = password;
        setPhone(a, phone, s(p, "countryId"), s(p, "isInternal"));
        a.u.put("device", s(p, "device"));
        a.u.put("deviceToken", s(p, "deviceToken"));
        a.u.put("osType", s(p, "osType"));
        // me is null in the envelope, so a new user's reply carries no unread count.
        return reply(OK, "注册成功", userJson(a, a, newTicket(a)), null);
    }

    /** PHONE matches phone and country; EMAIL matches the email set through user/edit.co or the phone. */
    private JSONObject login(Map<String, String> p) {
        String account = s(p, "loginAccount");
        String countryId = s(p, "countryId");
        Account found = null;
        for (Account a : users.values()) {
            // WeChat accounts hold "" here until a phone is bound.
            String phone = a.u.getString("viewPhone");
            // The loop does not stop at a match, so when several accounts match, the last in id
            // order wins; an empty countryId matches any country.
            boolean match = "EMAIL".equals(s(p, "loginType"))
                    ? account.equals(a.email) || account.equals(phone)
                    : account.equals(phone) && (countryId.isEmpty() || countryId.equals(a.phoneCountryId));
            if (!account.isEmpty() && match) {
                found = a;
            }
        }
        // One message covers an unknown account, an unreadable password and a wrong one.
        String password = decrypt(s(p, "uuid"), s(p, "password"));
        if (found == null || password == null || password.isEmpty() || !password.equals(found.password)) {
            return reply(FAIL, "账号或密码错误", null, null);
        }
        found.u.put("device", s(p, "device"));
        found.u.put("deviceToken", s(p, "deviceToken"));
        found.u.put("osType", s(p, "osType"));
        return reply(OK, "登录成功", userJson(found, found, newTicket(found)), found);
    }

    /**
     * The WeChat stand-in's code is the WeChat identity: a known one signs its user in, an unknown
     * one makes a new user (loginType 2, empty inCountry, so the app asks for the country next).
     */
    private JSONObject wechatLogin(Map<String, String> p) {
        String code = s(p, "code");
        if (code.isEmpty()) {
            return reply(FAIL, "微信授权失败", null, null);
        }
        Account found = null;
        for (Account a : users.values()) {
            // Scans every account, and the last one holding this code wins.
            if (code.equals(a.u.getString("wechatUnionid"))) {
                found = a;
            }
        }
        if (found == null) {
            found = newAccount(2);
            found.u.put("wechatUnionid", code);
            // For example, the seventh account gets 7 appended to its nickname.
            found.u.put("nickName", "微信用户" + found.id);
        }
        found.u.put("device", s(p, "device"));
        found.u.put("deviceToken", s(p, "deviceToken"));
        found.u.put("osType", s(p, "osType"));
        return reply(OK, "登录成功", userJson(found, found, newTicket(found)), found);
    }

    /** A new password ends every session of the user. */
    private JSONObject resetPassword(Map<String, String> p) {
        String phone = s(p, "phone");
        Account a = byPhone(phone);
        String password = decrypt(s(p, "uuid"), s(p, "password"));
        // The checks run in this order: registered phone, readable password, then the
        // RETRIEVE_PASSWORD code, which is removed only on success.
        if (a == null) {
            return reply(FAIL, "该手机号未注册", null, null);
        }
        if (password == null || password.isEmpty()) {
            return reply(FAIL, "密码无效", null, null);
        }
        if (!captchaMatches("RETRIEVE_PASSWORD", phone, s(p, "captcha"))) {
            return reply(FAIL, "验证码错误", null, null);
        }
        captchas.remove("RETRIEVE_PASSWORD:" + phone);
        a.password = password;
        // Every ticket of the user is dropped, so devices still signed in get INVALID on their
        // next session call.
        endSessions(a);
        return reply(OK, "密码已重置", null, null);
    }

    // ---- users ----

    private JSONObject userInfo(Map<String, String> p, Account me) {
        // followId names the user shown, whoever it is; n turns a missing or bad id into 0, which
        // no account has.
        Account a = users.get(n(s(p, "followId")));
        if (a == null) {
            return reply(FAIL, "用户不存在", null, me);
        }
        // The ticket is given as "", so another user's session never shows; the int isFollow and
        // isBlack from userJson are then replaced by booleans.
        JSONObject data = userJson(a, me, "");
        data.put("isFollow", follows(me.id, a.id));
        data.put("isBlack", false);
        return reply(OK, "", data, me);
    }

    /** One profile field at a time, plus the base fields every profile screen sends again. */
    private JSONObject editUser(Map<String, String> p, Account me) {
        // The birthday is parsed first, so a bad one fails before any other field of the request
        // is stored.
        if (p.containsKey("birthday")) {
            try { // kept as a date: sent as "2001-3-7 00:00:00", answered as "2001-03-07 00:00:00"
                me.u.put("birthday", new SimpleDateFormat(DATE).format(new SimpleDateFormat("y-M-d H:m:s").parse(p.get("birthday"))));
            } catch (ParseException e) {
                return reply(FAIL, "生日格式错误", null, me);
            }
        }
        for (String key : EDIT_TEXT) {
            if (p.containsKey(key)) {
                me.u.put(key, p.get(key));
            }
        }
        for (String key : EDIT_NUMBER) {
            if (p.containsKey(key)) {
                me.u.put(key, n(p.get(key)));
            }
        }
        // Through yes, "1" or "true" means true and anything else means false.
        if (p.containsKey("sex")) {
            me.u.put("sex", yes(p.get("sex")));
        }
        if (p.containsKey("email")) {
            me.email = p.get("email");
        }
        // The reply echoes the caller's own ticket.
        return reply(OK, "修改成功", userJson(me, me, s(p, "ticket")), me);
    }

    /** Binds or changes the phone with an UPDATE_PHONE code; a WeChat user binding one also sets a password. */
    private JSONObject editPhone(Map<String, String> p, Account me) {
        String phone = s(p, "phone");
        // The code is checked first, then the number's owner, then the optional password; the code
        // is removed only after all of them pass.
        if (!captchaMatches("UPDATE_PHONE", phone, s(p, "captcha"))) {
            return reply(FAIL, "验证码错误", null, me);
        }
        if (byPhone(phone) != null) {
            return reply(FAIL, "该手机号已注册", null, me);
        }
        // The password is read only when the field is sent, so a phone user changing numbers keeps
        // the old password.
        if (p.containsKey("password")) {
            String password = decrypt(s(p, "uuid"), s(p, "password"));
            if (password == null || password.isEmpty()) {
                return reply(FAIL, "密码无效", null, me);
            }
            me.password = password;
        }
        captchas.remove("UPDATE_PHONE:" + phone);
        setPhone(me, phone, s(p, "countryId"), s(p, "isInternal"));
        return reply(OK, "手机号已更新", null, me);
    }

    /** Both passwords come encrypted with the one key of uuid; the client logs out on success. */
    private JSONObject changePassword(Map<String, String> p, Account me) {
        String old = decrypt(s(p, "uuid"), s(p, "oldPassword"));
        String password = decrypt(s(p, "uuid"), s(p, "newPassword"));
        // The old password must decrypt and equal the stored one before the new one is looked at.
        if (old == null || !old.equals(me.password)) {
            return reply(FAIL, "原密码错误", null, me);
        }
        if (password == null || password.isEmpty()) {
            return reply(FAIL, "密码无效", null, me);
        }
        me.password = password;
        endSessions(me);
        // me is null in the envelope because the user's sessions are gone.
        return reply(OK, "密码已修改", null, null);
    }

    private JSONObject feedback(Map<String, String> p, Account me) {
        if (s(p, "content").isEmpty()) {
            return reply(FAIL, "请输入反馈内容", null, me);
        }
        // Kept in memory as "date id: text" lines.
        feedback.add(now() + " " + me.id + ": " + s(p, "content"));
        System.out.println("[server] feedback from " + me.id + ": " + s(p, "content"));
        return reply(OK, "感谢您的反馈", null, me);
    }

    /** Sent on every start of the main screen: records the client the user runs. */
    private JSONObject initUser(Map<String, String> p, Account me) {
        // The client sends its platform as os, and it is stored as osType.
        me.u.put("osType", s(p, "os"));
        // status holds the app version the client reports.
        me.u.put("status", s(p, "appVersion"));
        return reply(OK, "", null, me);
    }

    // ---- messages ----

    /** Oldest first (the app puts each new one on top); a listed message counts as read from then on. */
    private JSONObject listMessages(Account me) {
        JSONArray list = new JSONArray();
        // Scans every message in creation order and keeps only those addressed to me.
        for (int i = 0; i < messages.size(); i++) {
            Message m = messages.get(i);
            if (m.toUserId != me.id) {
                continue;
            }
            Account from = users.get(m.fromUserId);
            Post post = post(m.postId);
            JSONObject j = new JSONObject(true);
            j.put("id", "" + m.id);
            j.put("messageType", m.type);
            j.put("commentId", m.commentId == 0 ? "" : "" + m.commentId);
            j.put("postId", m.postId == 0 ? "" : "" + m.postId);
            j.put("nickName", from.u.getString("nickName"));
            j.put("agree", m.like ? "1" : "0");
            j.put("avatar", from.u.getString("avatar"));
            j.put("sex", "" + from.u.getBooleanValue("sex"));
            j.put("hide", "" + m.hide);
            j.put("userId", "" + from.id);
            // Shows the post's title, or its content when the title is empty; it is "" when the
            // message has no post or the post was removed.
            j.put("title", post == null ? "" : post.f.get("title").isEmpty() ? post.f.get("content") : post.f.get("title"));
            j.put("content", m.content);
            j.put("date", m.date);
            j.put("read", m.read ? "1" : "0");
            list.add(j);
            // Marked read after its JSON is built, so the entry still shows "0" the first time;
            // reply runs after the loop, so this reply carries no unread count.
            m.read = true;
        }
        return reply(OK, "", list, me);
    }

    private void notify(int toUserId, Account from, String type, Post post, Comment comment, boolean like, String content) {
        // Acting on your own post makes no message.
        if (toUserId == from.id) {
            return;
        }
        Message m = new Message();
        m.id = ++messageSeq;
        m.toUserId = toUserId;
        m.fromUserId = from.id;
        m.type = type;
        m.postId = post == null ? 0 : post.id;
        m.commentId = comment == null ? 0 : comment.id;
        m.like = like;
        // hide follows the comment's anonymity; like and follow messages carry no comment, so it
        // is false for them.
        m.hide = comment != null && comment.anonymous;
        m.content = content;
        m.date = now();
        messages.add(m);
    }

    // ---- posts ----

    /**
     * Conditions: POSTS_NEW (everyone's), POSTS_SEND_BY_USERID (written by searchUserId; others
     * do not see its anonymous posts), POSTS_REPLY_BY_USERID (commented on by searchUserId),
     * POSTS_COLLECT_BY_USERID (collected by searchUserId), POSTS_FOLLOW_BY_USERID (written, not
     * anonymously, by the users I follow). An empty searchUserId means me. Newest first, then the
     * optional postType and isHot=1 filters, then the page.
     */
    private JSONObject listPosts(Map<String, String> p, Account me) {
        String condition = s(p, "condition");
        // n gives 0 for a bad id, which matches no user.
        int who = s(p, "searchUserId").isEmpty() ? me.id : n(s(p, "searchUserId"));
        List<Post> found = new ArrayList<Post>();
        // Walking the list backwards yields newest first without sorting.
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            boolean match;
            switch (condition) {
                case "POSTS_NEW": match = true; break;
                case "POSTS_SEND_BY_USERID": match = post.userId == who && (who == me.id || !post.anonymous); break;
                case "POSTS_REPLY_BY_USERID": match = commented(post, who); break;
                case "POSTS_COLLECT_BY_USERID": match = post.collectors.contains(who); break;
                case "POSTS_FOLLOW_BY_USERID": match = follows(me.id, post.userId) && !post.anonymous; break;
                // Returns at the first post the loop meets.
                default: return reply(FAIL, "未知的查询条件", null, me);
            }
            // When postType is given, it must equal the post's exactly; isHot filters only when it
            // is "1".
            if (match && (s(p, "postType").isEmpty() || s(p, "postType").equals(post.f.get("postType")))
                    && (!"1".equals(s(p, "isHot")) || hot(post))) {
                found.add(post);
            }
        }
        JSONArray list = new JSONArray();
        // Paging runs after filtering, so pageNo counts matching posts only.
        for (Post post : page(found, p)) {
            list.add(postJson(post, me));
        }
        return reply(OK, "", list, me);
    }

    /** Opening a post counts a view. */
    private JSONObject getPost(Map<String, String> p, Account me) {
        Post post = post(n(s(p, "postId")));
        if (post == null) {
            return reply(FAIL, "帖子不存在", null, me);
        }
        // viewers is a set, so repeat visits by the same user leave viewTimes unchanged.
        post.viewers.add(me.id);
        return reply(OK, "", postJson(post, me), me);
    }

    /** TAP (postType 0: text and images), TiP (1: title and text), TOP (2: images). */
    private JSONObject publish(Map<String, String> p, Account me) {
        // A post needs at least one of content, title or images.
        if (s(p, "content").isEmpty() && s(p, "title").isEmpty() && s(p, "images").isEmpty()) {
            return reply(FAIL, "内容不能为空", null, me);
        }
        Post post = new Post();
        post.id = ++postSeq;
        post.userId = me.id;
        for (String key : new String[]{"title", "content", "images", "postType", "country", "countryId", "city",
                "cityId", "homeProvince", "fromSchool", "fromSchoolId"}) {
            // Missing fields are stored as "" through s, so postJson and the title fallback in
            // listMessages never read null.
            post.f.put(key, s(p, key));
        }
        post.anonymous = yes(s(p, "isAnonymous"));
        post.internal = yes(s(p, "isInternal"));
        post.date = now();
        posts.add(post);
        return reply(OK, "发布成功", postJson(post, me), me);
    }

    private JSONObject removePost(Map<String, String> p, Account me) {
        Post post = post(n(s(p, "postId")));
        if (post == null) {
            return reply(FAIL, "帖子不存在", null, me);
        }
        if (post.userId != me.id) {
            return reply(FAIL, "只能删除自己的帖子", null, me);
        }
        // Its comments go with it; messages that point to it stay and then show an empty title.
        posts.remove(post);
        return reply(OK, "删除成功", null, me);
    }

    private JSONObject likePost(Map<String, String> p, Account me, boolean like) {
        Post post = post(n(s(p, "postId")));
        if (post == null) {
            return reply(FAIL, "帖子不存在", null, me);
        }
        // Set.add is false for a repeat like, so liking twice sends one message; un-liking sends
        // none.
        if (like && post.likes.add(me.id)) {
            notify(post.userId, me, "1", post, null, true, "赞了你的帖子");
        } else if (!like) {
            post.likes.remove(me.id);
        }
        return reply(OK, "", null, me);
    }

    private JSONObject collect(Map<String, String> p, Account me, boolean add) {
        Post post = post(n(s(p, "postId")));
        if (post == null) {
            return reply(FAIL, "帖子不存在", null, me);
        }
        if (add) {
            // Collecting sends no message.
            post.collectors.add(me.id);
        } else {
            post.collectors.remove(me.id);
        }
        return reply(OK, add ? "收藏成功" : "已取消收藏", null, me);
    }

    /** Hot: at least one like or one comment. */
    private static boolean hot(Post post) {
        // For example, 0 likes and 1 comment is hot, while 0 and 0 is not.
        return post.likes.size() + post.comments.size() > 0;
    }

    private JSONObject postJson(Post post, Account viewer) {
        Account author = users.get(post.userId);
        Comment last = post.comments.isEmpty() ? null : post.comments.get(post.comments.size() - 1);
        JSONObject j = new JSONObject(true);
        j.put("id", "" + post.id);
        // The stored fields go in first, so the computed ones below replace any key they share.
        j.putAll(post.f);
        j.put("userId", "" + post.userId);
        j.put("nickName", author.u.getString("nickName"));
        j.put("avatar", author.u.getString("avatar"));
        // sex and the counts are strings here, and the flags are "true"/"false", unlike the
        // "1"/"0" that comments use for isGood.
        j.put("sex", author.u.getBooleanValue("sex") ? "1" : "0");
        j.put("createDate", post.date);
        j.put("modifyDate", post.date);
        // The reply details come from the newest comment, the last in the list.
        j.put("lastReplyDate", last == null ? "" : last.date);
        j.put("lastReplaySchool", last == null ? "" : last.fromSchool);
        j.put("lastReplaySchoolId", last == null ? "" : last.schoolId);
        j.put("commentTimes", "" + post.comments.size());
        j.put("goodTimes", "" + post.likes.size());
        j.put("viewTimes", "" + post.viewers.size());
        j.put("isHot", "" + hot(post));
        j.put("isGood", "" + post.likes.contains(viewer.id));
        j.put("isCollect", "" + post.collectors.contains(viewer.id));
        j.put("isView", "" + post.viewers.contains(viewer.id));
        j.put("isAnonymous", "" + post.anonymous);
        j.put("isInternal", "" + post.internal);
        return j;
    }

    // ---- comments ----

    /** Oldest first (floors); accepts pagesize as well as pageSize. */
    private JSONObject listComments(Map<String, String> p, Account me) {
        Post post = post(n(s(p, "postId")));
        if (post == null) {
            return reply(FAIL, "帖子不存在", null, me);
        }
        JSONArray list = new JSONArray();
        // Comments are kept in posting order, so pages run oldest first.
        for (Comment c : page(post.comments, p)) {
            Account author = users.get(c.userId);
            JSONObject j = new JSONObject(true);
            j.put("id", "" + c.id);
            j.put("postId", "" + post.id);
            j.put("userId", "" + c.userId);
            j.put("content", c.content);
            j.put("goodTimes", "" + c.likes.size());
            // isGood uses "1"/"0", while isAnonymous below uses "true"/"false".
            j.put("isGood", c.likes.contains(me.id) ? "1" : "0");
            j.put("isAnonymous", "" + c.anonymous);
            j.put("sex", author.u.getBooleanValue("sex") ? "1" : "0");
            j.put("avatar", author.u.getString("avatar"));
            j.put("nickName", author.u.getString("nickName"));
            // "0" marks the post's author; everyone else gets the comment's floor number
            j.put("postOrder", c.userId == post.userId ? "0" : "" + (post.comments.indexOf(c) + 1));
            j.put("homeProvince", c.homeProvince);
            j.put("fromSchool", c.fromSchool);
            j.put("createDate", c.date);
            list.add(j);
        }
        return reply(OK, "", list, me);
    }

    private JSONObject comment(Map<String, String> p, Account me) {
        Post post = post(n(s(p, "postId")));
        if (post == null) {
            return reply(FAIL, "帖子不存在", null, me);
        }
        if (s(p, "content").isEmpty()) {
            return reply(FAIL, "评论内容不能为空", null, me);
        }
        Comment c = new Comment();
        c.id = ++commentSeq;
        c.userId = me.id;
        c.content = s(p, "content");
        c.homeProvince = s(p, "homeProvince");
        c.fromSchool = s(p, "fromSchool");
        c.schoolId = s(p, "schoolId");
        c.anonymous = yes(s(p, "isAnonymous"));
        c.date = now();
        post.comments.add(c);
        // The post's author gets a type "1" message with the comment text, unless the author wrote
        // it.
        notify(post.userId, me, "1", post, c, false, c.content);
        return reply(OK, "评论成功", null, me);
    }

    private JSONObject likeComment(Map<String, String> p, Account me, boolean like) {
        Post post = post(n(s(p, "postId")));
        Comment found = null;
        // With an unknown post the loop does not run, and the reply is the comment-not-found FAIL.
        for (int i = 0; post != null && i < post.comments.size(); i++) {
            // n runs for each comment; a bad commentId becomes 0 and matches none.
            if (post.comments.get(i).id == n(s(p, "commentId"))) {
                found = post.comments.get(i);
            }
        }
        if (found == null) {
            return reply(FAIL, "评论不存在", null, me);
        }
        // Liking a comment sends no message.
        if (like) {
            found.likes.add(me.id);
        } else {
            found.likes.remove(me.id);
        }
        return reply(OK, "", null, me);
    }

    private static boolean commented(Post post, int userId) {
        for (Comment c : post.comments) {
            if (c.userId == userId) {
                return true;
            }
        }
        return false;
    }

    // ---- follows ----

    /** The session user is the fan (fansId is the same user); followId is the target. */
    private JSONObject follow(Map<String, String> p, Account me, boolean add) {
        // followId is the target, and the fan is always the session user.
        Account target = users.get(n(s(p, "followId")));
        if (target == null) {
            return reply(FAIL, "用户不存在", null, me);
        }
        if (target.id == me.id) {
            return reply(FAIL, "不能关注自己", null, me);
        }
        // add is false when the target is already followed, so a repeat follow sends no second
        // message.
        if (add && followed(me.id).add(target.id)) {
            notify(target.id, me, "0", null, null, false, "关注了你");
        } else if (!add) {
            followed(me.id).remove(target.id);
        }
        return reply(OK, add ? "关注成功" : "已取消关注", null, me);
    }

    /** Fans of followId. */
    private JSONObject listFans(Map<String, String> p, Account me) {
        List<Account> found = new ArrayList<Account>();
        for (Account a : users.values()) {
            // Scans every account in id order, parsing followId again for each one.
            if (follows(a.id, n(s(p, "followId")))) {
                found.add(a);
            }
        }
        return reply(OK, "", attentionList(page(found, p), me), me);
    }

    /** Users that fansId follows, in the order followed. */
    private JSONObject listFollows(Map<String, String> p, Account me) {
        List<Account> found = new ArrayList<Account>();
        // followed creates an empty set for fansId when it has none, so the list is empty but the
        // map gains an entry.
        for (Integer id : followed(n(s(p, "fansId")))) {
            found.add(users.get(id));
        }
        return reply(OK, "", attentionList(page(found, p), me), me);
    }

    private JSONArray attentionList(List<Account> accounts, Account me) {
        JSONArray list = new JSONArray();
        for (Account a : accounts) {
            JSONObject j = new JSONObject(true);
            // Here id is a number, and sex and isFollow are booleans, not strings as in posts.
            j.put("id", a.id);
            j.put("nickName", a.u.getString("nickName"));
            j.put("avatar", a.u.getString("avatar"));
            j.put("homeProvince", a.u.getString("homeProvince"));
            j.put("school", a.u.getString("school"));
            j.put("sex", a.u.getBooleanValue("sex"));
            j.put("isFollow", follows(me.id, a.id));
            list.add(j);
        }
        return list;
    }

    private Set<Integer> followed(int fanId) {
        // Creates the set on first use, so callers can add to it directly.
        if (!following.containsKey(fanId)) {
            following.put(fanId, new LinkedHashSet<Integer>());
        }
        return following.get(fanId);
    }

    private boolean follows(int fanId, int userId) {
        // Reads without creating a set, so these checks do not grow the following map.
        return following.containsKey(fanId) && following.get(fanId).contains(userId);
    }

    // ---- helpers ----

    private Account newAccount(int loginType) {
        Account a = new Account();
        a.id = ++userSeq;
        // Every text field starts as "" and numbers as 0, so the client's bean finds every field;
        // only schoolId starts as null.
        a.u.put("id", a.id);
        for (String key : USER_TEXT) {
            a.u.put(key, "");
        }
        a.u.put("countryAreaCode", 0);
        a.u.put("inCityId", 0);
        a.u.put("inCountryId", 0);
        a.u.put("schoolId", null);
        a.u.put("sex", false);
        a.u.put("isInternal", false);
        a.u.put("loginType", loginType);
        a.u.put("registTime", now());
        users.put(a.id, a);
        return a;
    }

    /** The phone's country (config) gives the area code and whether it is a domestic number. */
    private void setPhone(Account a, String phone, String countryId, String isInternal) {
        JSONObject country = null;
        // Picks the config country whose id equals countryId; if several match, the last one wins.
        for (Object o : config.getJSONArray("countrys")) {
            if (countryId.equals(((JSONObject) o).getString("id"))) {
                country = (JSONObject) o;
            }
        }
        a.u.put("viewPhone", phone);
        a.phoneCountryId = countryId;
        a.u.put("countryAreaCode", country == null ? 0 : country.getIntValue("countryAreaCode"));
        // Without a matching country, the area code is 0 and the client's isInternal flag is used.
        a.u.put("isInternal", country == null ? yes(isInternal) : country.getBooleanValue("isInternal"));
    }

    private Account byPhone(String phone) {
        for (Account a : users.values()) {
            // An empty phone never matches, so accounts without a phone are not found by "".
            if (!phone.isEmpty() && phone.equals(a.u.getString("viewPhone"))) {
                return a;
            }
        }
        return null;
    }

    private String newTicket(Account a) {
        // A random UUID without its dashes, which leaves 32 hex characters.
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, a.id);
        return ticket;
    }

    private void endSessions(Account a) {
        // Removing from the values view removes the whole ticket entries from the map.
        tickets.values().removeAll(Collections.singleton(a.id));
    }

    /** The User bean: stored fields, the ticket of this session, counts seen by viewer. */
    private JSONObject userJson(Account a, Account viewer, String ticket) {
        JSONObject j = new JSONObject(true);
        j.putAll(a.u);
        j.put("ticket", ticket);
        // Set to 1 while any ticket of the user exists, not only the viewer's.
        j.put("isLogin", tickets.containsValue(a.id) ? 1 : 0);
        j.put("follows", followed(a.id).size());
        int fans = 0;
        for (Account other : users.values()) {
            // Counts fans by scanning every account.
            fans += follows(other.id, a.id) ? 1 : 0;
        }
        j.put("fans", fans);
        j.put("integral", integral(a));
        j.put("isFollow", follows(viewer.id, a.id) ? 1 : 0);
        j.put("isBlack", 0);
        return j;
    }

    /** Integral: likes received on the user's posts and comments. */
    private int integral(Account a) {
        // For example, a post of the user with 2 likes plus the user's comment elsewhere with 1
        // like gives 3; likes on other users' comments under the user's post do not count.
        int sum = 0;
        for (Post post : posts) {
            sum += post.userId == a.id ? post.likes.size() : 0;
            for (Comment c : post.comments) {
                sum += c.userId == a.id ? c.likes.size() : 0;
            }
        }
        return sum;
    }

    private Post post(int id) {
        // Linear scan; id 0, which n gives for bad input, matches no post.
        for (Post post : posts) {
            if (post.id == id) {
                return post;
            }
        }
        return null;
    }

    /** pageNo 1-based (0 or less is page 1); pageSize or pagesize, 20 when missing. */
    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int no = Math.max(1, n(s(p, "pageNo")));
        // pageSize wins when both are sent.
        int size = n(s(p, "pageSize").isEmpty() ? s(p, "pagesize") : s(p, "pageSize"));
        size = size > 0 ? size : 20;
        // For example, with 15 items, pageNo 2 and pageSize 10, from is 10 and the page holds
        // items 10..14; for pageNo 3, from clamps to 15 and the page is empty. subList returns a
        // view of the list.
        int from = Math.min(all.size(), (no - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /**
     * The envelope. A reply to a signed-in user carries extra.notification (the count of unread
     * messages) while there are any: the app shows its message dot from it.
     */
    private JSONObject reply(String status, String msg, Object data, Account me) {
        JSONObject extra = new JSONObject(true);
        int unread = 0;
        for (Message m : messages) {
            // Counted at reply time, so a message this request just created or marked read already
            // shows.
            unread += me != null && m.toUserId == me.id && !m.read ? 1 : 0;
        }
        if (unread > 0) {
            // extra is always sent, and it is empty when nothing is unread.
            extra.put("notification", unread);
        }
        JSONObject r = new JSONObject(true);
        r.put("status", status);
        r.put("msg", msg);
        r.put("data", data);
        r.put("extra", extra);
        return r;
    }

    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int n(String v) {
        try {
            // trim allows padded digits; a non-number, an empty string or a value beyond int range
            // gives 0.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean yes(String v) {
        // Only "1" and "true" give true; "0", "false", "" and anything else give false.
        return "1".equals(v) || "true".equals(v);
    }

    /** DATE in UTC+8. */
    private static String now() {
        // A new formatter each call with a fixed zone, so the times do not depend on the host's
        // zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date());
    }
}
