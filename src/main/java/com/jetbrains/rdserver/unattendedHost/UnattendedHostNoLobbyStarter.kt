/*
 * Starts an unattended remote-development host in direct mode from a command line. It parses the
 * options, refuses to run while any non-default project is open, opens the requested project, then
 * logs and prints the connection and SSH links and writes a per-process status file.
 * processExternalCommandLineAsync drives this flow and asks getSshLinkHost and getSshLinkUser for
 * the SSH link fields. Each of these returns a value and an optional warning, and the warnings are
 * gathered into the printed output. All message and option text comes from decryptString, which
 * reads a table that the companion init block unpacks once and then caches entry by entry.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.io.createFile
import com.intellij.util.io.write
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.S.ProjectSshLinks
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class UnattendedHostNoLobbyStarter : UnattendedHostStarterBase() {
  override fun getCommandName(): String = decryptString(735826980 - 11360, -735826980 - -17187, 45042057857266L.toInt())

  /**
   * Every normal path returns an already completed future. The exit code is 2 when a project is
   * already open, 1 when opening the project throws, and OK otherwise, even if writing the status
   * file fails. Malformed options go through printHelpAndExitWithError instead.
   */
  override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> {
    // key for the string table lookups of this method
    val key = 124183433495166L.toInt()
    val parser = DefaultParser()
    // A parse failure skips all later steps and returns the help text with an error result.
    val line = try {
      parser.parse(cliOptions, args.toTypedArray())
    } catch (e: ParseException) {
      return printHelpAndExitWithError(decryptString(-1250932080 - -25275, -1250932080 - -15427, key), cliOptions)
    }
    // If the help option is present, the method stops here and returns help with an error result,
    // even when the other options are valid.
    if (line.hasOption(decryptString(-1250932080 - -25276, 1250932080 - 23841, key))) return printHelpAndExitWithError(decryptString(-1250932080 - -25277, 1250932080 - 22982, key), cliOptions)
    logger.info(decryptString(-1250932080 - -25278, -1250932080 - -33785, key))

    // The default project is excluded because it is not a real opened project, so only user
    // projects block this start.
    val hasProjects = ProjectManager.getInstance().openProjects.any { !it.isDefault }
    if (hasProjects) {
      val error = decryptString(-1250932080 - -25266, 1250932080 - 23641, key)
      logger.warn(error)
      return CompletableFuture.completedFuture(CliResult(2, error))
    }

    // Direct mode is switched on before the port, address and argument checks below.
    UnattendedHostManager.getInstance().setDirectMode()

    // The `return` inside `let` leaves the whole method. A missing option gives null, while a
    // value like "abc" makes toIntOrNull return null, so the method ends with help instead of
    // starting.
    val port = line.getOptionValue('p')?.let { it.toIntOrNull() ?: return printHelpAndExitWithError(decryptString(-1250932080 - -25275, -1250932080 - -15427, key), cliOptions) }
    // A missing option leaves the address null. A name that cannot be resolved ends the method
    // with help.
    val listenAddr = line.getOptionValue('l')?.let {
      try {
        InetAddress.getByName(it)
      }
      catch (e: UnknownHostException) {
        return printHelpAndExitWithError(decryptString(-1250932080 - -25275, -1250932080 - -15427, key), cliOptions)
      }
    }

    val sshLinkHostResult = getSshLinkHost(line)
    val sshLinkUserResult = getSshLinkUser(line)
    var sshLinkBackendPortError: String? = null
    // There are three cases. An absent option records a warning and falls back to 22. A
    // non-numeric value ends the method with help. Otherwise the else branch reads the value again
    // through a second table entry and converts it with toInt.
    val sshLinkBackendPort = if (line.getOptionValue(decryptString(-1250932080 - -25269, -1250932080 - -21441, key))
        ?.let { it.toIntOrNull() ?: return printHelpAndExitWithError(decryptString(-1250932080 - -25275, -1250932080 - -15427, key), cliOptions) } == null) {
      val error = decryptString(-1250932080 - -25270, 1250932080 - 20234, key)
      logger.warn(error)
      sshLinkBackendPortError = error
      22
    }
    else {
      line.getOptionValue(decryptString(-1250932080 - -25271, 1250932080 - 18353, key))?.toInt()!!
    }

    // These warnings are not fatal; prettyPrintLinks shows them next to the links.
    val output = ArrayList<String>()
    if (sshLinkHostResult.error != null) output += sshLinkHostResult.error
    if (sshLinkUserResult.error != null) output += sshLinkUserResult.error
    if (sshLinkBackendPortError != null) output += sshLinkBackendPortError

    // Exactly two positional arguments are required, and the project path is the one at index 1.
    // With any other count, error() throws IllegalStateException instead of returning a CliResult.
    if (line.args.size < 2) error(decryptString(-1250932080 - -25288, 1250932080 - 21451, key))
    if (line.args.size > 2) error(decryptString(-1250932080 - -25289, 1250932080 - 25195, key))

    val projectPath = line.args[1]
    val connectionDetails: DirectConnectionDetails
    try {
      // listenAddr and port may both be null here when their options were not given.
      connectionDetails = UnattendedHostManager.openProjectAndGetDirectAddress(projectPath, listenAddr, port)
    }
    catch (e: Throwable) {
      // Any failure while opening the project becomes exit code 1, with the exception message as
      // output.
      logger.error(e)
      return CompletableFuture.completedFuture(CliResult(1, e.message))
    }
    // The process id is printed to stdout, written to the log, and used as the status file name
    // below.
    val pid = ProcessHandle.current().pid()
    println(decryptString(-1250932080 - -25292, 1250932080 - 38949, key) + pid)
    logger.info(decryptString(-1250932080 - -25293, -1250932080 - -16561, key) + pid)
    logger.info(decryptString(-1250932080 - -25294, -1250932080 - -29670, key) + connectionDetails.address.second)
    // Only the literal "<hidden>" is logged for this entry; no value from connectionDetails is
    // written.
    logger.info(decryptString(-1250932080 - -25295, 1250932080 - 33144, key) + "<hidden>")
    // The `!!` throws if no direct link is available for the opened project.
    val remoteDevLink = remoteDevDirectLink(connectionDetails.project)!!
    logger.info(decryptString(-1250932080 - -25280, -1250932080 - -36730, key) + remoteDevLink)
    val sshLinkIdePath = PathManager.getHomePath()
    logger.info(decryptString(-1250932080 - -25282, 1250932080 - 29056, key) + sshLinkIdePath)
    logger.info(decryptString(-1250932080 - -25283, 1250932080 - 23403, key) + projectPath)
    // The SSH link combines the IDE home path, the project path, and the host, backend port and
    // user chosen above. The same parameters produce both the HTTP URL and the Gateway URL.
    val sshLinkDetails = SshLinkConnectionDetails(sshLinkIdePath, projectPath, sshLinkHostResult.value, sshLinkBackendPort,
                                                  sshLinkUserResult.value)
    val sshLinkUrl = RemoteDevProtocolUtil.createHttpUrl(sshLinkDetails.toParams())
    logger.info(decryptString(-1250932080 - -25284, -1250932080 - -36665, key) + sshLinkUrl)
    val sshLinkGatewayUrl = RemoteDevProtocolUtil.createGatewayUrl(sshLinkDetails.toParams())
    logger.info(decryptString(-1250932080 - -25285, 1250932080 - 32040, key) + sshLinkGatewayUrl)
    // Both URLs are stored on the project so other code can look them up later.
    ProjectSshLinks.forProject(connectionDetails.project).record(sshLinkUrl, sshLinkGatewayUrl)

    prettyPrintLinks(remoteDevLink, sshLinkUrl, sshLinkGatewayUrl, output)

    // Status writing is best effort. Any exception, including the require failure or a null
    // projects list hitting `!!`, is only logged as a warning, and the method still returns OK.
    try {
      val status = UnattendedStatusUtil.getStatus(arrayOf(connectionDetails.project))
      // The open timestamp is set on the first entry only if one exists. The next line then
      // rejects an empty list.
      status.projects?.firstOrNull()?.dateLastOpened = System.currentTimeMillis()
      require(status.projects!!.isNotEmpty()) { decryptString(-1250932080 - -25286, -1250932080 - -38647, key) }
      // Two files are written, one under each of two subdirectories of this base path, and each
      // file is named after the pid.
      val statusPath = Paths.get(decryptString(-1250932080 - -25287, 1250932080 - 26530, key))
      val userActivePath = statusPath.resolve(decryptString(-1250932080 - -25304, -1250932080 - -31170, key))
        .resolve(pid.toString())
      val rootActivePath = statusPath.resolve(decryptString(-1250932080 - -25305, 1250932080 - 35841, key))
        .resolve(pid.toString())
      // An existing file is tolerated, whichever exception type reports it, and its contents are
      // then overwritten with the status JSON.
      for (activePath in listOf(userActivePath, rootActivePath)) {
        try {
          activePath.createFile()
        }
        catch (e: FileAlreadyExistsException) {
        }
        catch (e: java.nio.file.FileAlreadyExistsException) {
        }
        activePath.write(status.toJson())
      }
      // The files are removed when the project's lifetime ends. This handler is registered only if
      // both writes succeeded.
      connectionDetails.project.lifetime.onTerminationIfAlive {
        Files.deleteIfExists(userActivePath)
        Files.deleteIfExists(rootActivePath)
      }
    }
    catch (e: Throwable) {
      logger.warn(decryptString(-1250932080 - -25308, 1250932080 - 24862, key), e)
    }
    return CompletableFuture.completedFuture(CliResult.OK)
  }

  /**
   * An explicit option value wins and carries no warning. Otherwise the detected host is used, and
   * a warning built around it is logged. If detection throws, the failure is logged, the warning
   * stays null, and a fixed table string is used as the host.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val key = 28069946497802L.toInt()
    cliResult.getOptionValue(decryptString(-1959758640 - -32586, 1959758640 - 28594, key))?.let { return OptionWithError(it) }
    var value: String? = null
    var error: String? = null
    try {
      value = getSshHostAddress()
      error = decryptString(-1959758640 - -32587, -1959758640 - -26551, key) + value +
              decryptString(-1959758640 - -32580, -1959758640 - -21558, key)
      logger.warn(error)
    }
    catch (ex: IllegalStateException) {
      logger.warn(decryptString(-1959758640 - -32581, -1959758640 - -20053, key) + ex.message)
    }
    catch (t: Throwable) {
      logger.error(decryptString(-1959758640 - -32582, -1959758640 - -35546, key), t)
    }
    return OptionWithError(value ?: decryptString(-1959758640 - -32583, -1959758640 - -14889, key), error)
  }

  /**
   * This follows the same pattern as getSshLinkHost. An explicit option wins; otherwise the
   * detected user name plus a warning is returned, or a fixed fallback with no warning if
   * detection throws.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val key = 68651659452837L.toInt()
    cliResult.getOptionValue(decryptString(902154810 + 17541, 902154810 + 30538, key))?.let { return OptionWithError(it) }
    var value: String? = null
    var error: String? = null
    try {
      value = getUserName()
      error = decryptString(902154810 + 17540, 902154810 + 36103, key) + value +
              decryptString(902154810 + 17539, 902154810 + 40324, key)
      logger.warn(error)
    }
    catch (ex: IllegalStateException) {
      logger.warn(decryptString(902154810 + 17538, 902154810 + 23504, key) + ex.message)
    }
    catch (t: Throwable) {
      logger.error(decryptString(902154810 + 17513, -902154810 + -33827, key), t)
    }
    return OptionWithError(value ?: decryptString(902154810 + 17512, 902154810 + 35512, key), error)
  }

  companion object {
    /**
     * The seven masks are applied in turn by character position, j modulo 7, during table
     * unpacking.
     */
    private val STRING_XOR_MASKS = intArrayOf(32, 78, 112, 27, 6, 31, 61)
    /**
     * This 256-entry table is indexed by the low byte of an entry's first character. It gives the
     * shift subtracted from both starting keys in decryptString.
     */
    private val STRING_KEY_TABLE = intArrayOf(
      39, 175, 104, 159, 224, 20, 59, 150, 142, 78,
      174, 56, 63, 234, 12, 120, 52, 118, 135, 166,
      3, 255, 189, 231, 82, 128, 101, 5, 165, 48,
      65, 85, 253, 130, 190, 73, 171, 242, 183, 141,
      232, 44, 216, 74, 180, 17, 93, 27, 51, 117,
      76, 121, 33, 161, 105, 186, 131, 50, 163, 53,
      81, 193, 212, 192, 215, 203, 123, 202, 223, 83,
      201, 194, 62, 46, 153, 60, 144, 1, 129, 124,
      136, 24, 94, 252, 204, 207, 245, 112, 113, 251,
      145, 230, 116, 30, 90, 22, 71, 29, 18, 221,
      139, 254, 210, 155, 9, 19, 10, 111, 6, 64,
      8, 127, 241, 38, 214, 188, 66, 43, 160, 36,
      218, 96, 249, 169, 233, 168, 107, 181, 240, 98,
      244, 211, 237, 173, 100, 239, 177, 250, 178, 196,
      109, 200, 80, 146, 125, 152, 217, 156, 138, 164,
      185, 209, 77, 47, 227, 134, 2, 97, 54, 225,
      16, 61, 191, 119, 246, 55, 126, 228, 15, 199,
      148, 208, 69, 86, 45, 213, 89, 41, 247, 40,
      91, 14, 149, 114, 198, 122, 67, 140, 31, 49,
      238, 197, 42, 248, 195, 21, 72, 103, 99, 115,
      182, 151, 162, 187, 205, 229, 219, 11, 7, 157,
      108, 133, 4, 26, 176, 132, 154, 236, 34, 28,
      35, 184, 75, 32, 58, 106, 147, 137, 167, 0,
      158, 23, 70, 206, 13, 95, 79, 88, 87, 110,
      102, 25, 84, 143, 243, 170, 37, 92, 222, 179,
      226, 235, 172, 220, 57, 68
    )
    /**
     * encodedStrings is filled once by init. decodedStrings starts empty, has the same 52 slots,
     * and fills lazily as entries are requested.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Unpacks the string table: two chunks of length-prefixed, xor-masked entries.
      val strings = arrayOfNulls<String>(52)
      var count = 0
      var data = ""
      var entryLength = 14
      var chunkKey = 19
      var lastChunk = false
      var offset = -1
      // After each entry, the character at the new offset gives the next entry's length. When the
      // offset runs past the data, the loop either stops after the last chunk or resets for the
      // second chunk, with length 43 and key 27.
      while (true) {
        offset++
        val chars = data.substring(offset, offset + entryLength).toCharArray()
        var j = 0
        do {
          chars[j] = (chars[j].code xor (chunkKey xor STRING_XOR_MASKS[j % STRING_XOR_MASKS.size])).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        offset += entryLength
        if (offset < data.length) {
          entryLength = data[offset].code
          continue
        }
        if (lastChunk) break
        data = ""
        entryLength = 43
        chunkKey = 27
        lastChunk = true
        offset = -1
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(52)
    }

    val cliOptions: Options = buildNoLobbyStarterCliOptions()
    @JvmField
    val commandName: String = decryptString(1600589195, 1600586940, 88104264753806L.toInt())
    @JvmField
    val cliPrefix: String = decryptString(1600589194, -1600601296, 88104264753806L.toInt())

    // Decodes and caches one entry of the string table.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot comes from index xor key xor 0x6f36, kept to 16 bits. It must fall within 0..51,
      // or the array access throws.
      val slot = (index xor key xor 0x6f36) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Even and odd positions use separate running keys. They come from the low and second
        // bytes of seed xor key, minus the shift, wrapped into 0..255. For example, a low byte of
        // 10 and a shift of 30 give -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then mixed with the decoded
            // character. For example, 1 rotates to 32, so each output character depends on the
            // ones before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
