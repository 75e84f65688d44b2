/*
 * Draws untextured solid shapes with OpenGL ES 1.x vertex arrays: a prebuilt quad, a rectangle
 * built on each call, and a line. Each call turns off 2D texturing and texture-coordinate arrays,
 * draws from a native-order direct float buffer, and then turns both on again. They end up enabled
 * even if they were off before.
 */
package com.obnevo.scanwords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Draw {
	private float[] vertices;
	private FloatBuffer vertexBuffer;
	public Draw(float x, float y, float width,  float height) {
		vertices = new float[12];
		// Corners go in triangle-strip order, (x, y+h), (x, y), (x+w, y+h), (x+w, y), so the four
		// vertices form one rectangle from two triangles.
		vertices[0]=x;		vertices[1]=y+height;		vertices[2]=0;
		vertices[3]=x;		vertices[4]=y;				vertices[5]=0;
		vertices[6]=x+width;vertices[7]=y+height;		vertices[8]=0;
		vertices[9]=x+width;vertices[10]=y;				vertices[11]=0;
		// GL reads from the pointer directly, so the buffer must be direct, in native byte order,
		// and rewound to position 0.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices); 
		vertexBuffer.position(0);
	}
	
	
	public  void draw(GL10 gl)
	{ 
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		//render the vertices as quads
		
		gl.glColor4f(0, 1, 0, 0.5f);
		
		// The colour set just above is fixed as half-transparent green; 12 floats at 3 per vertex
		// give 4 vertices.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3); 
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
	
	/**
	 * Fills the rectangle between corners (x1, y1) and (x2, y2) in colour r, g, b, a, building a
	 * new buffer on every call.
	 */
	public static void square(GL10 gl,float x1, float y1, float x2, float y2,float r,float g,float b,float a) {
		float[] vertices = new float[12];
		vertices[0]=x1;		vertices[1]=y2;				vertices[2]=0;
		vertices[3]=x1;		vertices[4]=y1;				vertices[5]=0;
		vertices[6]=x2;		vertices[7]=y2;				vertices[8]=0;
		vertices[9]=x2;		vertices[10]=y1;			vertices[11]=0;
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices); 
		vertexBuffer.position(0);  
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColor4f(r,g,b,a);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
	    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		vertexBuffer.clear();
		
	}
	/**
	 * Draws one segment from (x1, y1) to (x2, y2); each vertex here has 2 components, matching the
	 * size passed to glVertexPointer.
	 */
	public static void drawLine(GL10 gl, float x1, float y1, float x2, float y2, float r, float g, float b, float a) {
		float[] vVertices = new float[4];
		vVertices[0] = x1;
		vVertices[1] = y1;
		vVertices[2] = x2;
		vVertices[3] = y2;
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vVertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer mTriangleVertices = byteBuf.asFloatBuffer();
		mTriangleVertices.put(vVertices);
		mTriangleVertices.position(0);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glColor4f(r, g, b, a);
		
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mTriangleVertices);
		gl.glDrawArrays(GL10.GL_LINES, 0, 2); 
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

}
