package com.norvonix.partner.bean;

/**
 * Answer of passport/verify_code and passport/login_verify_code: the text shown once the SMS code
 * is sent.
 */
public class VerifyCode {

    private ResultsBean results;

    public ResultsBean getResults() {
        return results;
    }

    public static class ResultsBean {
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
