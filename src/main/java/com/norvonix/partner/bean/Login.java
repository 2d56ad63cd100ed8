/*
 * The answer nests three levels: meta beside results, and results wrapping one UserBean. Reaching
 * the user takes getResults().getUser(), and either step is null when its part was not sent.
 * MetaBean pairs an int code with a message; Logout and Meta declare their own MetaBean of the
 * same shape rather than sharing this one.
 */
package com.norvonix.partner.bean;

/**
 * Answer of passport/login and passport/register: the signed-in user.
 */
public class Login {

    private MetaBean meta;
    private ResultsBean results;

    public MetaBean getMeta() {
        return meta;
    }

    public ResultsBean getResults() {
        return results;
    }

    public static class MetaBean {
        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }

    public static class ResultsBean {
        private UserBean user;

        public UserBean getUser() {
            return user;
        }

        public static class UserBean {
            private String user_id;
            private String pid;
            private String nickname;
            private String phone;
            private String invite_code;
            private String invite_url;
            /**
             * is_proxy is an int rather than a boolean, so callers compare it to a number;
             * user_role is a free string kept as sent.
             */
            private int is_proxy;
            private String user_role;

            public String getUser_id() {
                return user_id;
            }

            public String getPid() {
                return pid;
            }

            public String getNickname() {
                return nickname;
            }

            public String getPhone() {
                return phone;
            }

            public String getInvite_code() {
                return invite_code;
            }

            public String getInvite_url() {
                return invite_url;
            }

            public int getIs_proxy() {
                return is_proxy;
            }

            public String getUser_role() {
                return user_role;
            }
        }
    }
}
