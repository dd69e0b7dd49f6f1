/*
 * Carries recognition options for the token request, where ASRClient sends them as one JSON
 * string; type, post, piny and disfluency default to 0, symbol to 1, and expects to null.
 */
package com.evtanix.ai.param;

public class AsrParam {
    private Integer type = 0;
    private Integer post = 0;
    private Integer piny = 0;
    private Integer symbol = 1;
    private Integer disfluency = 0;
    private String expects;

    public String getExpects() {
        return expects;
    }

    public void setExpects(String expects) {
        this.expects = expects;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Returns this so it can be chained. Only setType and setSymbol can be chained, since the
     * other setters return nothing.
     */
    public AsrParam setType(Integer type) {
        this.type = type;
        return this;
    }

    public Integer getPiny() {
        return piny;
    }

    public void setPiny(Integer piny) {
        this.piny = piny;
    }

    public Integer getPost() {
        return post;
    }

    public void setPost(Integer post) {
        this.post = post;
    }

    public Integer getSymbol() {
        return symbol;
    }

    public AsrParam setSymbol(Integer symbol) {
        this.symbol = symbol;
        return this;
    }

    public Integer getDisfluency() {
        return disfluency;
    }

    public void setDisfluency(Integer disfluency) {
        this.disfluency = disfluency;
    }
}
