// Ripple liquid pass (InteractiveRipple): one step of the wave equation on the height field in
// tex0 (r: height, g: velocity). params0 = (width, height, elapsed ms, offset); dt = (step,
// sqrt(step), damping, 0); touch0/touch1 = (x, y, last x, last y) in texels of a moving touch,
// (-100...) for none; is_init clears the field. RAIN adds drops, TOUCH the touches.
attribute vec2 attrib0;
attribute vec2 attrib1;
varying vec2 vTexCoord;

void main() {
    vTexCoord = attrib1;
    gl_Position = vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 params0;
uniform vec4 dt;
uniform vec4 touch0;
uniform vec4 touch1;
uniform int is_init;
varying vec2 vTexCoord;

float touch(vec4 t, vec2 p) {
    if (t.x < 0.0) return 0.0;
    float d = length(p - t.xy);
    return max(0.0, 1.0 - d / 3.0) * min(1.0, length(t.xy - t.zw));
}

void main() {
    if (is_init == 1) {
        gl_FragColor = vec4(0.0);
        return;
    }
    vec2 texel = 1.0 / params0.xy;
    vec4 c = texture(tex0, vTexCoord);
    float l = texture(tex0, vTexCoord - vec2(texel.x, 0.0)).r;
    float r = texture(tex0, vTexCoord + vec2(texel.x, 0.0)).r;
    float u = texture(tex0, vTexCoord - vec2(0.0, texel.y)).r;
    float d = texture(tex0, vTexCoord + vec2(0.0, texel.y)).r;
    float velocity = (c.g + ((l + r + u + d) * 0.25 - c.r) * dt.x) * dt.z;
    float height = c.r + velocity * dt.y;
#ifdef TOUCH
    vec2 p = vTexCoord * params0.xy;
    height += touch(touch0, p) + touch(touch1, p);
#endif
#ifdef RAIN
    vec2 cell = floor(vTexCoord * 32.0);
    float drop = fract(sin(dot(cell, vec2(12.9898, 78.233)) + floor(params0.z / 200.0)) * 43758.5453);
    height += step(0.995, drop) * 0.5;
#endif
    gl_FragColor = vec4(height, velocity, 0.0, 1.0);
}
