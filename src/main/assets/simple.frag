// Thermal image fragment shader: the colour of the frame's texture.
precision mediump float;
uniform sampler2D t_texture;
varying vec2 v_texCoord;

void main() {
    gl_FragColor = texture2D(t_texture, v_texCoord);
}
