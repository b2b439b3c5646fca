/*
 * Makes a Spinner show its prompt in place of an item until the user picks one. setAdapter wraps
 * the adapter in a dynamic proxy. It then uses reflection to set AdapterView's private selected
 * and next-selected positions to -1. When the Spinner asks the proxy for a view at a negative
 * position, the proxy builds a platform spinner row holding the prompt. Every other call goes to
 * the wrapped adapter.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Spinner that starts without a selection and shows its prompt until an item is chosen.
 */
public class FixedSpinner extends Spinner {
	
	public FixedSpinner(Context context) {
		super(context);
	}
	
	public FixedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FixedSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// The -1 positions are written after super.setAdapter, so they are the values left in
		// place.
		super.setAdapter(newProxy(adapter));
		try
		{
			Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
			m.setAccessible(true);
			m.invoke(this, -1);
			m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
			m.setAccessible(true);
			m.invoke(this, -1);
		} catch (Exception e) {
			// Any reflection failure, such as a missing private method, becomes an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}
	
	protected SpinnerAdapter newProxy(SpinnerAdapter obj) {
		// The adapter must be non-null because its class loader is read. The proxy implements only
		// SpinnerAdapter.
		return (SpinnerAdapter)Proxy.newProxyInstance(obj.getClass().getClassLoader(), 
				new Class[]{SpinnerAdapter.class}, 
				new SpinnerAdapterProxy(obj));
	}
	
	protected class SpinnerAdapterProxy implements InvocationHandler {
		protected SpinnerAdapter obj;
		protected Method getView;
		
		protected SpinnerAdapterProxy(SpinnerAdapter obj) {
			this.obj = obj;
			try {
				this.getView = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
			}
			catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			try {
				// Because of the short circuit, args is cast only for getView calls. A negative
				// position is answered here and everything else is forwarded.
				return m.equals(getView) && (Integer)(args[0]) < 0 
						? getView((Integer)(args[0]), (View)(args[1]), (ViewGroup)(args[2])) 
								: m.invoke(obj, args);
			}
			catch(InvocationTargetException e) {
				// Unwrapping rethrows the adapter's own exception instead of the reflection
				// wrapper.
				throw e.getTargetException();
			}
			catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		protected View getView(int position, View convertView, ViewGroup parent) throws IllegalAccessException {
			if(position < 0) {
				final TextView v =
					(TextView)((LayoutInflater)getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(android.R.layout.simple_spinner_item, parent, false);
				// The row shows the prompt of the enclosing Spinner.
				v.setText(getPrompt());
				return v;
			}
			
			return obj.getView(position, convertView, parent);
		}
	}
}
