// Water: the reflection (texture unit 0) rippled by the wind offset, tinted by the water colour,
// with the sun's glint. Built twice, with VERTEX and with FRAGMENT defined.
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
uniform vec4 offset;
uniform vec4 sun_params;
uniform vec4 sun_color;
uniform vec4 resolution;
void main() {
    float wave = sin(v_uv.y * 90.0 + offset.x * 6.2832) * params2.z * 0.004;
    vec4 sky = texture2D(reflection, vec2(v_uv.x + wave, 1.0 - v_uv.y));
    vec3 water = mix(color.rgb, sky.rgb, params2.y);
    vec2 d = (gl_FragCoord.xy - sun_params.xy) / max(sun_params.z, 1.0);
    float glint = sun_params.w * exp(-dot(d, d) * 0.05) * sun_color.w;
    gl_FragColor = vec4(water + sun_color.rgb * glint, params2.w);
}
#endif
