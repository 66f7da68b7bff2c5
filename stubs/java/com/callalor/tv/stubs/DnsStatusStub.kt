// Stand-in for the status hosts of the three Eric DNS servers (status-io.example, status-eu.example,
// status-ovh.example) that the startup chooser's DNS badge probes over HTTPS: a host answers 200 while
// it is among the hosts given as up, 503 otherwise.
package com.callalor.tv.stubs

class DnsStatusStub(private val up: Set<String>) {
    fun start(): DnsStatusStub {
        for (host in HOSTS) StubHttps.serve(host) { ex ->
            if (host in up) StubHttps.send(ex, 200, "ok".toByteArray()) else StubHttps.send(ex, 503, "down".toByteArray())
        }
        return this
    }

    companion object {
        val HOSTS = listOf("status-io.example", "status-eu.example", "status-ovh.example")
    }
}
