/*
 * Exception with the fixed message "Not logged in" and no cause.
 */
package com.callaza.app.data.remote

class NotLoggedInException : Exception("Not logged in")
