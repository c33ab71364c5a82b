/*
 * Status with optional JSON or error; ok needs 2xx plus JSON.
 */
package com.altara.app

import org.json.JSONObject

data class ApiResult(val code: Int, val json: JSONObject?, val error: String?) { val ok: Boolean get() = code in 200..299 && json != null }
