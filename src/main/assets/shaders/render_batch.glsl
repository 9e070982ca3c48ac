// The batch renderer's quads (BatchRenderer): attrib0 position, attrib1 texture coordinate,
// attrib2 multiply colour, attrib3 add colour; PMA premultiplies, WITH_DISCARD drops clear pixels.
uniform mat3 uMVMatrix;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
attribute vec4 attrib3;
varying vec2 vTexCoord;
varying vec4 vMultColor;
varying vec4 vAddColor;

void main() {
    vTexCoord = attrib1;
    vMultColor = attrib2;
    vAddColor = attrib3;
    gl_Position = vec4((uMVMatrix * vec3(attrib0, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 vTexCoord;
varying vec4 vMultColor;
varying vec4 vAddColor;

void main() {
    vec4 color = texture(tex0, vTexCoord) * vMultColor + vAddColor;
#ifdef PMA
    color.rgb *= color.a;
#endif
#ifdef WITH_DISCARD
    if (color.a < 0.01) discard;
#endif
    gl_FragColor = color;
}
