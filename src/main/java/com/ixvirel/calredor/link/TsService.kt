/*
 * Runs the Tailscale plugin inside a service and offers its operations to clients over a binder.
 * On creation, stderr is redirected into an append-only log file, and then prepareGoEnv sets
 * environment variables, loads a native library and changes the working directory. Each known
 * transaction checks the interface token, runs handle synchronously and replies with a status int
 * followed by a string. LOAD must succeed first, because every other node operation goes through
 * requireNode, which throws while node is null.
 */
package com.ixvirel.calredor.link

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.system.Os
import android.system.OsConstants
import com.ixvirel.calredor.CrashGuard
import com.ixvirel.calredor.ts.TsNative
import com.ixvirel.calredor.ts.TsNode
import com.ixvirel.calredor.ts.TsPlugin
import java.io.File
import java.util.Date

/**
 * 在独立的 :ts 进程里承载 Tailscale 插件，经 binder 把 TsNode 的操作提供给主进程。
 */
class TsService : Service() {

  /**
   * Set only by LOAD; volatile so a node stored during one binder transaction is visible to later
   * transactions on other binder threads.
   */
  @Volatile
  private var node: TsNode? = null

  override fun onCreate() {
    super.onCreate()
    runCatching {
      val crashLog = File(filesDir, "logs/tailscale-stderr.log")
      crashLog.parentFile?.mkdirs()
      // Once the log passes 2 MiB (2,097,152 bytes) it is deleted, so the start banner begins a
      // fresh file.
      if (crashLog.length() > 2 * 1024 * 1024) crashLog.delete()
      crashLog.appendText(
        "\n===== :ts 进程启动 pid=${android.os.Process.myPid()} ${Date()} =====\n",
      )
      // 384 is octal 0600, owner read/write, and it applies only when the file is created.
      val fd = Os.open(
        crashLog.path,
        OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_APPEND,
        384,
      )
      // 把 stderr 重定向到日志文件
      Os.dup2(fd, 2)
      // After dup2, descriptor 2 holds its own reference to the file, so closing the original
      // descriptor leaves stderr pointing at the log.
      Os.close(fd)
    }
    // Runs even if the redirection failed, because runCatching swallows any error above.
    prepareGoEnv()
  }

  /** 为插件准备目录与环境变量，加载原生库并切换工作目录。 */
  private fun prepareGoEnv() {
    val crashLog = File(filesDir, "logs/tailscale-stderr.log")
    runCatching {
      val plugDir = File(filesDir, "plugins/tailscale").apply { mkdirs() }
      val stateDir = File(plugDir, "logs").apply { mkdirs() }
      val cacheDir = File(cacheDir, "tailscale").apply { mkdirs() }
      // HOME 取插件目录
      val home = plugDir
      val config = File(plugDir, "config").apply { mkdirs() }
      // Android 没有 /tmp，TMPDIR 指向缓存目录下的 tmp
      val tmp = File(cacheDir, "tmp").apply { mkdirs() }
      // These variables are set before the native library is loaded and before any plugin load
      // arrives over the binder.
      Os.setenv("TS_LOGS_DIR", stateDir.path, true)
      Os.setenv("HOME", home.path, true)
      Os.setenv("XDG_CACHE_HOME", cacheDir.path, true)
      Os.setenv("XDG_CONFIG_HOME", config.path, true)
      Os.setenv("TMPDIR", tmp.path, true)
      System.loadLibrary("calredor_vocoder")
      val rc = TsProc.chdir(stateDir.path)        // 工作目录设为日志目录，供 logpolicy 回退使用
      // A negative return carries the errno, so it is negated for the note; for example, -13 is
      // logged as errno=13.
      val cwdNote = if (rc == 0) {
        val cwd = TsProc.getcwd()
        "工作目录 → $cwd（logpolicy 回退用）；已设 TS_LOGS_DIR=${stateDir.path} HOME=${home.path}"
      } else {
        "chdir 失败 errno=${-rc}"
      }
      note(
        crashLog,
        cwdNote,
      )
    }.onFailure { note(crashLog, "准备插件环境失败：${it.javaClass.simpleName}: ${it.message}") }
  }

  /** 容错写一行诊断进 crash log，出错吞掉。 */
  private fun note(crashLog: File, msg: String): Result<Unit> = runCatching {
    crashLog.appendText("[CalreDor] $msg\n")
  }

  private val binder = object : Binder() {
    // The codes are contiguous, so the range check covers LOAD through KILL; any other code falls
    // through to the default Binder handling.
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = when (code) {
      in LOAD..KILL -> {
        // 校验客户端写入的接口 token
        data.enforceInterface(DESC)
        // 同步处理；成功回 0 与结果，失败回 1 与错误消息
        runCatching { handle(code, data) }.fold(
          {
            reply?.writeInt(0)
            reply?.writeString(it)
          },
          {
            reply?.writeInt(1)
            reply?.writeString(it.message ?: it.javaClass.simpleName)
          },
        )
        // Returns true even on failure, because the leading status int, not the return value,
        // tells the client whether the call succeeded.
        true
      }
      else -> super.onTransact(code, data, reply, flags)
    }
  }

  override fun onBind(intent: Intent?): IBinder = binder

  private fun requireNode(): TsNode = node ?: error("plugin not loaded")

  private fun handle(code: Int, d: Parcel): String? = when (code) {
    LOAD -> {
      val version = d.readString()!!
      val tag = d.readString()!!
      val api = d.readString()!!
      val path = d.readString()!!
      val installed = TsPlugin.Installed(version, tag, api, File(path))
      // 加载期间记入崩溃守护，崩在这里可归因到插件
      CrashGuard.enter(this, "tailscale", "load ${installed.version} ${installed.file.name}")
      val result = TsPlugin.load(installed)
      // 在 enter/leave 之间读取版本，读取失败记为 "?"
      val pluginVersion = runCatching { result.pluginVersion }.getOrDefault("?")
      CrashGuard.leave(this, "tailscale")
      node = result
      pluginVersion
    }
    START -> {
      val cid = d.readString()!!
      val cs = d.readString()!!
      val ctrlUrl = d.readString()
      val hostname = d.readString()
      // Booleans travel as ints: 1 means true and any other value means false.
      val ephemeral = d.readInt() == 1
      val idle = d.readInt()
      // 启动期间同样记入崩溃守护
      CrashGuard.enter(this, "tailscale", "start")
      val ip = requireNode().start(cid, cs, ctrlUrl, hostname, ephemeral, idle)
      CrashGuard.leave(this, "tailscale")
      ip
    }
    STATUS -> {
      requireNode()
      // requireNode is called only so that this fails while no plugin is loaded; the JSON itself
      // comes from TsNative, and a null result is replied as a null string.
      TsNative.statusJson(d.readInt() == 1)?.let { String(it, Charsets.UTF_8) }
    }
    EXPOSE -> {
      val port = d.readInt()
      val tls = d.readInt() == 1
      val localPort = d.readInt()
      requireNode().expose(port, tls, localPort)
      null
    }
    UNEXPOSE -> {
      val port = d.readInt()
      requireNode().unexpose(port, d.readInt() == 1)
      null
    }
    DIAL -> {
      val addr = d.readString()!!
      val lport = d.readInt()
      // The dial result is sent back as its string form.
      requireNode().dial(addr, lport, d.readInt() == 1).toString()
    }
    UNDIAL -> {
      val id = d.readInt()
      requireNode().undial(id, d.readInt() == 1)
      null
    }
    STOP -> {
      requireNode().stop()
      null
    }
    LOGOUT -> {
      requireNode().logout(d.readInt() == 1)
      null
    }
    IFACES -> {
      requireNode().setInterfaces(d.readString()!!)
      null
    }
    LOGFILE -> {
      // 设置插件日志文件路径（可为空）
      requireNode().setLogFile(d.readString())
      null
    }
    KILL -> {
      // 先让本次事务回复，再延迟结束本进程
      Thread {
        // The 150 ms delay gives this transaction time to send its reply before the process is
        // killed.
        Thread.sleep(150)
        android.os.Process.killProcess(android.os.Process.myPid())
      }.start()
      null
    }
    else -> null
  }

  companion object {
    const val DESC = "com.ixvirel.calredor.ts.host"

    /**
     * Clients must use these same consecutive codes and the DESC token; onTransact's range check
     * relies on LOAD coming first and KILL last.
     */
    const val LOAD = IBinder.FIRST_CALL_TRANSACTION
    const val START = IBinder.FIRST_CALL_TRANSACTION + 1
    const val STATUS = IBinder.FIRST_CALL_TRANSACTION + 2
    const val EXPOSE = IBinder.FIRST_CALL_TRANSACTION + 3
    const val UNEXPOSE = IBinder.FIRST_CALL_TRANSACTION + 4
    const val DIAL = IBinder.FIRST_CALL_TRANSACTION + 5
    const val UNDIAL = IBinder.FIRST_CALL_TRANSACTION + 6
    const val STOP = IBinder.FIRST_CALL_TRANSACTION + 7
    const val LOGOUT = IBinder.FIRST_CALL_TRANSACTION + 8
    const val IFACES = IBinder.FIRST_CALL_TRANSACTION + 9
    const val LOGFILE = IBinder.FIRST_CALL_TRANSACTION + 10
    const val KILL = IBinder.FIRST_CALL_TRANSACTION + 11
  }
}
