// Thermal image vertex shader: positions the quad and turns the texture by 0 or 180 degrees.
uniform mat4 uMVPMatrix;
uniform float thermalRotation;
attribute vec4 vPosition;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;

void main() {
    gl_Position = uMVPMatrix * vPosition;
    v_texCoord = thermalRotation >= 180.0 ? vec2(1.0) - a_texCoord : a_texCoord;
}
