/*
 * Serves GET requests under a built-in server path that must carry a configured token as a query
 * parameter; with a matching token it either returns status JSON or schedules an application exit
 * or restart. The companion rebuilds its string constants from masked tables when the class loads,
 * and decode unmasks each one lazily into a cache. Some lookups go through call sites that are
 * linked once through a bootstrap handle and kept in Linkage cells. The companion's init must fill
 * the tables before the instance init calls decode.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.util.application
import com.intellij.util.text.nullize
import com.jetbrains.rd.ide.model.a
import com.jetbrains.rdserver.g.BuiltInServerPaths
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.MethodType.methodType
import java.lang.invoke.WrongMethodTypeException
import java.nio.CharBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReferenceArray
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send

/**
 * The path prefix, token variable name and token bytes are set once during construction and never
 * change.
 */
class UnattendedHostStatusHandler : HttpRequestHandler() {
  private val STATUS_PREFIX: String
  private val TOKEN_VARIABLE_NAME: String
  /**
   * Null when neither source yields a non-blank value, which makes isAccessible refuse every
   * request.
   */
  private val token: ByteArray?

  init {
    val siteKey = 56297148829801L
    // The decoded suffix is appended to the shared server prefix; because isSupported uses
    // startsWith, any longer path below it also matches.
    STATUS_PREFIX = BuiltInServerPaths.prefix() + decode(1282519950 - 41960, 1282519950 - 39442, siteKey.toInt())

    TOKEN_VARIABLE_NAME = decode(1282519950 - 41965, -1282519950 - -15800, siteKey.toInt())

    // The first source yielding a non-blank value wins
    token = (primaryVariable(TOKEN_VARIABLE_NAME, -3204721643206484482L, siteKey).nullize(true)
             ?: secondaryVariable(TOKEN_VARIABLE_NAME, -3201799394915621864L, siteKey).nullize(true))
      ?.toByteArray(Charsets.UTF_8)
  }

  /**
   * Only GET requests are claimed; requests with other methods are left for other handlers.
   */
  override fun isSupported(request: FullHttpRequest): Boolean {
    return request.method() == HttpMethod.GET && request.uri().startsWith(STATUS_PREFIX)
  }

  /**
   * Only checks that a token is configured; the credential a request supplies is compared later,
   * in process.
   */
  override fun isAccessible(request: HttpRequest): Boolean {
    return token != null && token.isNotEmpty()
  }

  /**
   * Every path returns true, so a routed request is always treated as handled here.
   */
  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val siteKey = 24848476535871L
    val params = urlDecoder.parameters()
    // Only the first value of the parameter counts, and a blank value is nullized and treated as
    // absent.
    val credential = params[decode(-2090697570 - 22688, 2090697570 + 7414, siteKey.toInt())]
      ?.firstOrNull()?.nullize(true)?.toByteArray(Charsets.UTF_8)
    // MessageDigest.isEqual compares the full contents without stopping at the first differing
    // byte; a missing credential, a missing token or a mismatch all get an empty 403.
    if (credential == null || token == null || !MessageDigest.isEqual(credential, token)) {
      val response = DefaultFullHttpResponse(
        HttpVersion.HTTP_1_1,
        HttpResponseStatus.FORBIDDEN
      )
      response.send(context.channel(), request)
      return true
    }
    val action = params[decode(-2090697570 - 22699, 2090697570 + 11235, siteKey.toInt())]
    // A parameter that is present with an empty value still takes this branch, because its list
    // holds one empty string; for example, a query "?name=" on that parameter.
    return if (!action.isNullOrEmpty()) {
      val response = DefaultFullHttpResponse(
        HttpVersion.HTTP_1_1,
        HttpResponseStatus.OK
      )
      // The 200 is sent before the exit is queued, so the client gets its reply before shutdown
      // begins.
      response.send(context.channel(), request)
      // Queued with ModalityState.any() so that it runs even while a modal dialog is open; closing
      // the modals lets the NON_MODAL exit runnable below run.
      application.invokeLater(Runnable {
        LaterInvocator.forceLeaveAllModals()
      }, ModalityState.any())
      application.invokeLater(Runnable {
        application.exit(
          /* force = */ true,
          /* exitConfirmed = */ true,
          /* restart = */ params[exitArgumentKey]?.isNotEmpty() == true
        )
      }, ModalityState.NON_MODAL)
      true
    }
    else {
      // The body is the status JSON, encoded as UTF-8 into a buffer from the default allocator.
      val response = DefaultFullHttpResponse(
        HttpVersion.HTTP_1_1,
        HttpResponseStatus.OK,
        ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(UnattendedStatusUtil.getStatusJson()), Charsets.UTF_8)
      )
      response.headers().set(HttpHeaderNames.CONTENT_TYPE, decode(-2090697570 - 22701, -2090697570 - 26146, siteKey.toInt()))
      response.send(context.channel(), request)
      // The marker is written only when it reads back null, so later status requests leave an
      // existing value in place.
      if (marker(-16518171943704021L, siteKey) == null) {
        setMarker(arrayOfNulls<UnattendedHostStarterBase>(3), -16459139646581910L, siteKey)
      }
      true
    }
  }

  companion object {
    /**
     * Indexed in decode by the low byte of an entry's first char, giving the offset that is
     * subtracted from both per-entry keys.
     */
    private val KEY_TABLE = intArrayOf(
      71, 26, 17, 58, 178, 213, 197, 144, 110, 81, 45, 31, 79, 80, 244, 124,
      129, 140, 218, 230, 251, 131, 8, 121, 190, 62, 50, 201, 40, 117, 12, 86,
      18, 157, 160, 107, 1, 181, 112, 89, 254, 207, 104, 208, 154, 141, 191, 211,
      120, 166, 73, 96, 177, 113, 57, 44, 188, 237, 206, 92, 242, 225, 217, 41,
      34, 11, 153, 116, 46, 100, 168, 56, 179, 209, 135, 16, 69, 82, 203, 246,
      20, 106, 77, 176, 6, 221, 200, 187, 105, 199, 103, 94, 63, 171, 233, 48,
      147, 68, 185, 97, 125, 229, 30, 145, 35, 55, 146, 134, 74, 59, 25, 47,
      183, 136, 240, 133, 122, 5, 28, 14, 137, 148, 127, 24, 247, 223, 109, 196,
      152, 3, 159, 194, 164, 66, 78, 238, 38, 123, 119, 189, 85, 151, 90, 102,
      158, 174, 255, 115, 150, 10, 236, 219, 83, 175, 204, 61, 184, 198, 87, 21,
      205, 126, 249, 114, 253, 64, 72, 111, 23, 132, 54, 95, 202, 243, 138, 170,
      49, 226, 162, 51, 98, 4, 36, 52, 118, 7, 143, 101, 182, 227, 192, 128,
      214, 210, 67, 234, 53, 65, 149, 108, 172, 180, 130, 212, 235, 173, 27, 37,
      142, 156, 222, 84, 195, 250, 231, 43, 32, 193, 245, 99, 186, 88, 165, 2,
      232, 220, 155, 169, 75, 0, 22, 13, 29, 224, 167, 91, 239, 163, 139, 228,
      215, 60, 216, 15, 39, 19, 9, 248, 252, 42, 161, 76, 70, 241, 93, 33
    )

    /**
     * Both masks are cycled by char position in unmask: TABLE_MASK for table entries and
     * EXIT_KEY_MASK for the exit argument key.
     */
    private val TABLE_MASK = intArrayOf(6, 4, 37, 69, 100, 118, 24)
    private val EXIT_KEY_MASK = intArrayOf(113, 45, 72, 71, 11, 111, 74)

    /**
     * unpack fills this by slot, and decode reads from it; cache holds the decoded result for each
     * slot.
     */
    private val strings = arrayOfNulls<String>(14)
    private val cache: Array<String?>
    private val exitArgumentKey: String

    /**
     * The first unpack returns the next free slot, so the second appends after it; cache must
     * exist before decode runs, which the instance init does.
     */
    init {
      val count = unpack("", 7, 109, 0)
      unpack("", 31, 116, count)
      cache = arrayOfNulls(14)
      exitArgumentKey = unmask("", 36, EXIT_KEY_MASK)
    }

    private val LONG: Class<*> = java.lang.Long.TYPE
    private val OBJECT: Class<*> = Any::class.java
    private val VOID: Class<*> = Void.TYPE

    // XORs every char with the seed and a mask entry picked by its position
    private fun unmask(text: String, seed: Int, mask: IntArray): String {
      val chars = text.toCharArray()
      var position = 0
      do {
        chars[position] = (chars[position].code xor (seed xor mask[position % mask.size])).toChar()
        position++
      }
      while (position < chars.size)
      return String(chars).intern()
    }

    // A segment is a run of masked entries, each followed by one char holding the length of the next entry
    private fun unpack(segment: String, firstLength: Int, seed: Int, from: Int): Int {
      var count = from
      var length = firstLength
      var index = -1
      while (true) {
        index++
        strings[count++] = unmask(segment.substring(index, index + length), seed, TABLE_MASK)
        index += length
        if (index >= segment.length) {
          return count
        }
        length = segment[index].code
      }
    }

    /**
     * Resolves the handle once and stores it in cell 0; a failed lookup is stored as a
     * LinkageError, so every later call rethrows that same error instead of retrying.
     */
    private fun bootstrapHandle(): MethodHandle {
      var entry = Linkage.cells.get(0)
      if (entry == null) {
        entry = try {
          Linkage.keep(0, MethodHandles.lookup().findStatic(a::class.java, "", bootstrapType()), null)
        }
        catch (thrown: ReflectiveOperationException) {
          Linkage.keep(0, null, Linkage.failure(thrown))
        }
        catch (error: LinkageError) {
          Linkage.keep(0, null, error)
        }
      }
      return entry.get() as MethodHandle
    }

    // Links the call site of the given cell once through the bootstrap handle, then invokes its target
    private fun linked(cell: Int, type: () -> MethodType, vararg arguments: Any?): Any? {
      var entry = Linkage.cells.get(cell)
      if (entry == null) {
        entry = try {
          Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type()), null)
        }
        catch (error: LinkageError) {
          Linkage.keep(cell, null, error)
        }
      }
      return try {
        (entry.get() as CallSite).target.invokeWithArguments(*arguments)
      }
      catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
      }
    }

    /**
     * The bootstrap signature takes a lookup, a name and a type and returns a CallSite; site
     * checks the returned target against the type that linked passes in.
     */
    private fun bootstrapType(): MethodType = methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

    private fun markerType(): MethodType = methodType(String::class.java, LONG, LONG)

    private fun setMarkerType(): MethodType = methodType(VOID, OBJECT, LONG, LONG)

    private fun variableType(): MethodType = methodType(String::class.java, OBJECT, LONG, LONG)

    /**
     * Cell 1 reads the marker, cell 2 writes it, and cells 3 and 4 look up the token from its two
     * sources.
     */
    private fun marker(callKey: Long, siteKey: Long): String? = linked(1, ::markerType, callKey, siteKey) as String?

    private fun setMarker(value: Any?, callKey: Long, siteKey: Long) {
      linked(2, ::setMarkerType, value, callKey, siteKey)
    }

    private fun primaryVariable(name: Any?, callKey: Long, siteKey: Long): String? = linked(3, ::variableType, name, callKey, siteKey) as String?

    private fun secondaryVariable(name: Any?, callKey: Long, siteKey: Long): String? = linked(4, ::variableType, name, callKey, siteKey) as String?

    private class Linkage private constructor(private val value: Any?, private val error: LinkageError?) {
      // Each cell holds either a linked value or the error that linking produced, never both in
      // use, since get throws the error first.
      companion object {
        val cells = AtomicReferenceArray<Linkage>(5)

        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
          // compareAndSet keeps the first entry stored; if two threads link the same cell at once,
          // the later result is dropped and both receive the winner's entry.
          cells.compareAndSet(cell, null, Linkage(value, error))
          return cells.get(cell)
        }

        /**
         * A LinkageError cause is returned as is; otherwise the error type follows the exception
         * type, defaulting to IncompatibleClassChangeError. For example, a NoSuchMethodException
         * without a cause becomes a NoSuchMethodError caused by that exception.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
          if (thrown.cause is LinkageError) {
            return thrown.cause as LinkageError
          }
          var error: LinkageError = IncompatibleClassChangeError(thrown.message)
          if (thrown is IllegalAccessException) {
            error = IllegalAccessError(thrown.message)
          }
          if (thrown is NoSuchMethodException) {
            error = NoSuchMethodError(thrown.message)
          }
          if (thrown is NoSuchFieldException) {
            error = NoSuchFieldError(thrown.message)
          }
          return error.apply { initCause(thrown.cause ?: thrown) }
        }

        /**
         * Declared to return RuntimeException so callers can write throw pass(...), but it always
         * throws the given throwable itself.
         */
        fun pass(thrown: Throwable): RuntimeException {
          throw thrown
        }

        /**
         * arguments[2] is the expected MethodType; Errors propagate unchanged, and any other
         * throwable is wrapped in a BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
          return try {
            val site = bootstrap.invokeWithArguments(*arguments)
            if (site !is CallSite) throw ClassCastException()
            if (site.target.type() != arguments[2]) throw WrongMethodTypeException()
            site
          }
          catch (error: Error) {
            throw error
          }
          catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
          }
        }

        /**
         * Requires a handle whose first of at least two parameters is a Lookup; the result passes
         * through an identity handle of the class in arguments[2], which fails when the result
         * does not fit that class.
         */
        fun MethodHandle.constant(vararg arguments: Any?): Any? {
          return try {
            if (type().parameterCount() < 2 || type().parameterType(0) != MethodHandles.Lookup::class.java) {
              throw BootstrapMethodError()
            }
            MethodHandles.identity(arguments[2] as Class<*>).invokeWithArguments(invokeWithArguments(*arguments))
          }
          catch (error: Error) {
            throw error
          }
          catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
          }
        }
      }

      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }
    }

    // Unmasks a table entry on first use and caches the result
    private fun decode(slotKey: Int, cipherKey: Int, methodKey: Int): String {
      // The slot is the low 16 bits of both keys XORed with a fixed constant.
      val slot = (slotKey xor methodKey xor 0xffffdfc4.toInt()) and 0xffff
      if (cache[slot] == null) {
        val chars = strings[slot]!!.toCharArray()
        val offset = KEY_TABLE[chars[0].code and 0xff]
        // The even key uses the low byte of cipherKey xor methodKey, and the odd key its second
        // byte; both subtract the offset and wrap into 0..255, so a byte of 10 with an offset of
        // 40 gives 226.
        var evenKey = (cipherKey xor methodKey and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = (((cipherKey xor methodKey) and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        var position = 0
        while (position < chars.size) {
          val c = chars[position]
          if (position % 2 == 0) {
            chars[position] = (c.code xor evenKey).toChar()
            // The next key combines shifted copies of the current key, XORs in the decoded char
            // and keeps 8 bits; because each key depends on earlier output, chars must be
            // processed in order.
            evenKey = evenKey shl 5 or (evenKey ushr 3) xor chars[position].code and 0xff
          }
          else {
            chars[position] = (c.code xor oddKey).toChar()
            oddKey = oddKey shl 5 or (oddKey ushr 3) xor chars[position].code and 0xff
          }
          position++
        }
        // Interning makes repeated decodes of equal text share one String instance.
        cache[slot] = String(chars).intern()
      }
      return cache[slot]!!
    }
  }
}
