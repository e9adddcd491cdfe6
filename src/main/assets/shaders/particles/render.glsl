// Particles as points: the texture (unit 0) tinted by the colour transform, faded by age.
#ifdef GL_ES
precision mediump float;
#endif
varying float v_life;
#ifdef VERTEX
attribute vec2 a_position;
attribute float a_life;
uniform float u_size;
void main() {
    v_life = a_life;
    gl_PointSize = u_size * (0.5 + 0.5 * a_life);
    gl_Position = vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
uniform sampler2D u_texture;
uniform float u_alpha;
uniform mat4 u_color_matrix;
uniform vec4 u_color_offset;
void main() {
    vec4 c = u_color_matrix * texture2D(u_texture, gl_PointCoord) + u_color_offset;
    gl_FragColor = vec4(c.rgb, c.a * u_alpha * v_life);
}
#endif
