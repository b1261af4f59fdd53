// Stand-in for libsu's Shell (published on JitPack only, which no registry here serves): libsu's call shape with
// only the members this app calls. Commands run for real in the machine's su.
package com.topjohnwu.superuser

class Shell private constructor(val isRoot: Boolean) {
    class Job(private val commands: Array<out String>) {
        fun exec(): Result {
            // Each exec starts a new su process, unlike libsu, which sends commands to one shared
            // root shell.
            val process = ProcessBuilder("su", "-c", commands.joinToString("\n"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readLines()
            return Result(out, process.waitFor())
        }
    }

    class Result(val out: List<String>, val code: Int) {
        val isSuccess: Boolean get() = code == 0
    }

    companion object {
        private var shell: Shell? = null

        @JvmStatic
        fun getShell(): Shell = shell ?: Shell(cmd("id -u").exec().out == listOf("0")).also { shell = it }

        @JvmStatic
        fun cmd(vararg commands: String): Job = Job(commands)
    }
}
