/*
 * Wraps one page of home rows. totalPages is a boxed Integer, so a response without it gives null,
 * and callers must check it before unboxing it to compare with the current page.
 */
package com.tv.rophimm.model;

import java.util.List;

/**
 * {"status": bool, "result": {"collections": [...], "totalPages": int}}
 */
public class HomepageListsResponse {
    private boolean status;
    private Result result;

    public boolean isStatus() {
        return status;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private List<Collection> collections;
        private Integer totalPages;

        public List<Collection> getCollections() {
            return collections;
        }

        public Integer getTotalPages() {
            return totalPages;
        }
    }
}
