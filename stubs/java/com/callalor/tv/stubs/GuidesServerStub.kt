// Stand-in for the guides hosts (manuals.example, downloads.example, guides.tvhost.example,
// apk.tvhost.example, guides.example, with or without www.): serves the image files of a folder by
// their path, e.g. DIR/tivimate/images/01.png for https://manuals.example/tivimate/images/01.png.
package com.callalor.tv.stubs

import java.io.File

class GuidesServerStub(private val dir: File) {
    fun start(): GuidesServerStub {
        for (host in HOSTS) StubHttps.serve(host) { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val f = File(dir, path).takeIf { path.isNotEmpty() && !path.contains("..") && it.isFile }
            if (f == null) StubHttps.send(ex, 404, ByteArray(0))
            else StubHttps.send(ex, 200, f.readBytes(), "image/" + f.extension.lowercase())
        }
        return this
    }

    companion object {
        val HOSTS = listOf(
            "manuals.example", "downloads.example", "www.downloads.example",
            "guides.tvhost.example", "apk.tvhost.example", "www.apk.tvhost.example", "guides.example",
        )
    }
}
