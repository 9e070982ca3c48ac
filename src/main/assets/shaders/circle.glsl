// A disc (CircleShape) drawn on its bounding square: attrib0 position; uData holds the centre in
// window coordinates and the radius, uColor the colour with alpha.
uniform mat3 uMVMatrix;
attribute vec2 attrib0;

void main() {
    gl_Position = vec4((uMVMatrix * vec3(attrib0, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform vec4 uColor;
uniform vec4 uData;

void main() {
    if (distance(gl_FragCoord.xy, uData.xy) > uData.z) discard;
    gl_FragColor = uColor;
}
