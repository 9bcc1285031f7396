package com.example.carlosproducts.util

import java.io.IOException
import retrofit2.HttpException

sealed class NetworkResponse<out T> {
    data class Success<T>(val data: T) : NetworkResponse<T>()
    data class Error(val message: String, val code: Int? = null) : NetworkResponse<Nothing>()
}

/** An HTTP error becomes Error with its status code, an I/O error Error with no code. */
suspend fun <T> safeApiCall(call: suspend () -> T): NetworkResponse<T> = try {
    NetworkResponse.Success(call())
} catch (e: HttpException) {
    NetworkResponse.Error(e.message(), e.code())
} catch (e: IOException) {
    NetworkResponse.Error(e.message ?: "I/O error")
}
