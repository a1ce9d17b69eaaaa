/*
 * Exception that keeps a numeric code, so code 404 with msg "x" reads "[404] x".
 */
package com.callaza.app.data.remote

class SupaException(val code: Int, msg: String) : Exception("[$code] $msg")
