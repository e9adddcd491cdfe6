package z6

import android.opengl.GLES20

/**
 * A GL program built from one GLSL source that holds both stages: the vertex stage is compiled
 * with VERTEX defined, the fragment stage with FRAGMENT, each after the macros' #defines.
 */
class Shader(private val source: String, macros: List<String>) {
    var program = 0
        private set
    /**
     * Copied, so changes the caller makes to its list do not count as changed macros.
     */
    private var macros = macros.toList()

    fun use() {
        // Built lazily on first use, so a GL context must be current on this thread then.
        if (program == 0) program = build()
        GLES20.glUseProgram(program)
    }

    /**
     * Rebuilds the program with other #defines, if they changed.
     */
    fun setMacros(macros: List<String>) {
        // Lists compare by content and order: the same macros in another order rebuild.
        if (macros == this.macros) return
        this.macros = macros.toList()
        // Deleting the program makes the next use() build it with the new defines.
        release()
    }

    /**
     * Sets a float, vec2, vec3 or vec4 uniform (array), by the number of values per item.
     */
    fun setUniform(name: String, values: FloatArray, count: Int) {
        // glUniform writes into the program in use, so use() must come first.
        val location = GLES20.glGetUniformLocation(program, name)
        // Values per item choose the type: 6 values with count 2 are vec3; anything above 3 is
        // sent as vec4.
        when (values.size / count) {
            1 -> GLES20.glUniform1fv(location, count, values, 0)
            2 -> GLES20.glUniform2fv(location, count, values, 0)
            3 -> GLES20.glUniform3fv(location, count, values, 0)
            else -> GLES20.glUniform4fv(location, count, values, 0)
        }
    }

    fun setUniformVector(name: String, values: FloatArray, count: Int) = setUniform(name, values, count)

    /**
     * Sets a mat2, mat3 or mat4 uniform (array), by the number of values per item.
     */
    fun setUniformMatrix(name: String, values: FloatArray, count: Int) {
        val location = GLES20.glGetUniformLocation(program, name)
        // 4 per item is mat2, 9 is mat3, anything else mat4; column-major, never transposed.
        when (values.size / count) {
            4 -> GLES20.glUniformMatrix2fv(location, count, false, values, 0)
            9 -> GLES20.glUniformMatrix3fv(location, count, false, values, 0)
            else -> GLES20.glUniformMatrix4fv(location, count, false, values, 0)
        }
    }

    fun release() {
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }

    private fun build(): Int {
        // One #define line per macro, placed ahead of the source in both stages.
        val defines = macros.joinToString("") { "#define $it\n" }
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, "#define VERTEX\n$defines$source"))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, "#define FRAGMENT\n$defines$source"))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // Throws IllegalStateException with the driver's log when linking fails.
        check(status[0] != 0) { "GL program link failed: " + GLES20.glGetProgramInfoLog(program) }
        return program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // Throws IllegalStateException with the driver's log when compiling fails.
        check(status[0] != 0) { "GL shader compile failed: " + GLES20.glGetShaderInfoLog(shader) }
        return shader
    }
}
