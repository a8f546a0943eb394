package com.fennobex.clavier.translation

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerUrlTest {
    @Test
    fun `only http(s) with a host and a port in range is valid`() {
        val expected = mapOf(
            " http://127.0.0.1:8102/translate " to true,
            "https://h.example:65535" to true,
            "ftp://h.example" to false,
            "http:///translate" to false,
            "h.example/translate" to false,
            "http://h.example:0" to false,
            "http://h.example:65536" to false,
            "http://bad host" to false,
        )
        assertEquals(expected, expected.mapValues { ServerUrl.isValid(it.key) })
    }
}
