/*
 * Holds one page of Cast entries with its page number and total page count, set once in the
 * constructor; the list is stored as passed, not copied.
 */
package com.tv.rophimm.model;

import java.util.List;

public class CastPaginationResponse {
    private List<Cast> casts;
    private int page;
    private int totalPage;

    public CastPaginationResponse(List<Cast> casts, int page, int totalPage) {
        this.casts = casts;
        this.page = page;
        this.totalPage = totalPage;
    }

    public List<Cast> getCasts() {
        return casts;
    }

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
