/*
 * A key missing from the body leaves its field null, so callers check getResult before getItems.
 */
package com.tv.rophimm.model;

import java.util.List;

/**
 * {"status": bool, "result": {"items": [Topic...]}}
 */
public class AppHomeTopicResponse {
    private boolean status;
    private Result result;

    public boolean isStatus() {
        return status;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private List<Topic> items;

        public List<Topic> getItems() {
            return items;
        }
    }
}
