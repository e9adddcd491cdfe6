// Ice: the reflection (texture unit 0), dimmed and whitened by the ice colour.
#ifdef GL_ES
precision mediump float;
#endif
varying vec2 v_uv;
#ifdef VERTEX
attribute vec2 a_position;
attribute vec2 a_uv;
void main() {
    v_uv = a_uv;
    gl_Position = vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
uniform sampler2D reflection;
uniform vec4 color;
uniform vec4 params2;
void main() {
    vec4 sky = texture2D(reflection, vec2(v_uv.x, 1.0 - v_uv.y));
    gl_FragColor = vec4(mix(color.rgb, sky.rgb, params2.y * 0.5), 1.0);
}
#endif
