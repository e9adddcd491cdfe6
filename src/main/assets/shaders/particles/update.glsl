// Particle motion, one step: position and velocity in, moved position and velocity out, with
// gravity. GLES 2 has no transform feedback, so ParticleSystem takes the same step on the CPU and
// keeps this program only as its update program.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_state;
#ifdef VERTEX
attribute vec4 a_state;
uniform float u_dt;
uniform float u_gravity;
void main() {
    vec2 velocity = a_state.zw + vec2(0.0, -u_gravity * u_dt);
    v_state = vec4(a_state.xy + velocity * u_dt, velocity);
    gl_Position = vec4(v_state.xy, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
void main() {
    gl_FragColor = v_state;
}
#endif
