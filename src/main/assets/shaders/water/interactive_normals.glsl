// Ripple normals pass (InteractiveRipple): turns the height field (tex0) into normals packed
// around 0.5; resolution is the field size in texels.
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
uniform vec2 resolution;
varying vec2 vTexCoord;

void main() {
    vec2 texel = 1.0 / resolution;
    float l = texture(tex0, vTexCoord - vec2(texel.x, 0.0)).r;
    float r = texture(tex0, vTexCoord + vec2(texel.x, 0.0)).r;
    float u = texture(tex0, vTexCoord - vec2(0.0, texel.y)).r;
    float d = texture(tex0, vTexCoord + vec2(0.0, texel.y)).r;
    vec3 n = normalize(vec3(l - r, 2.0, u - d));
    gl_FragColor = vec4(n * 0.5 + 0.5, 1.0);
}
