package com.lanmenix.entity;

/**
 * Plain entity for one REQ_RESULT row; name is its primary key.
 */
public class ReqResult {
    //主键
    private String name;
    private String result;

    /**
     * Argument order matches ReqResultDao.readEntity: name, result.
     */
    public ReqResult(String name, String result) {
        this.name = name;
        this.result = result;
    }

    public ReqResult() {
    }

    /**
     * Package-private so ReqResultDao in the same package can read the key.
     */
    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return result;
    }

    void setResult(String result) {
        this.result = result;
    }
}
