/*
 * Holds one record of string fields that TokenWrite loads through TalkIdWrite, updates and writes
 * back. Every field starts as an empty string, so a getter returns null only after a setter has
 * stored null.
 */
package com.branotix;

public class TalkInfoData {

    private  String talk_id = "";
    private  String ins_id = "";
    private  String aws_id = "";
    private  String token_id = "";
    /**
     * TokenWrite sets this to the first reply line of its POST, or to an empty string when that
     * request failed.
     */
    private  String write_status = "";

    public String getTalk_id() {
        return talk_id;
    }

    public void setTalk_id(String talk_id) {
        this.talk_id = talk_id;
    }

    public String getIns_id() {
        return ins_id;
    }

    public void setIns_id(String ins_id) {
        this.ins_id = ins_id;
    }

    public String getAws_id() {
        return aws_id;
    }

    public void setAws_id(String aws_id) {
        this.aws_id = aws_id;
    }

    public String getToken_id() {
        return token_id;
    }

    public void setToken_id(String token_id) {
        this.token_id = token_id;
    }

    public String getWriteStatus() {
        return write_status;
    }

    public void setWriteStatus(String write_status) {
        this.write_status = write_status;
    }

}
