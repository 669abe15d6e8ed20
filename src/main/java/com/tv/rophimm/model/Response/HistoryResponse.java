/*
 * Empty class body that declares no fields and no methods of its own.
 */
package com.tv.rophimm.model.Response;

public class HistoryResponse {
}
