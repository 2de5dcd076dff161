/*
 * Renders each Video from one layout that contains both a separator section and a regular section,
 * and hides whichever section the row does not need. Separator rows show the country title and a
 * flag drawable looked up by name; isEnabled makes them unclickable. Stream rows show name,
 * language and an icon chosen by isNonStop.
 */
package com.meltavex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class VideoAdapter  extends ArrayAdapter 
{
    private LayoutInflater inflater;
    private Context context;
    private int resource;
    
    public VideoAdapter(Context context, int textViewResourceId, List objects) 
    {
        super(context, textViewResourceId, objects);
        this.resource = textViewResourceId;
        this.inflater = LayoutInflater.from(context); 
        this.context = context;
    }
    
    @Override
    public boolean isEnabled(int position) 
    {
    	  // ListView delivers no clicks for disabled positions, so separator rows cannot be
    	  // tapped.
    	  return !((Video)getItem(position)).isSeparator();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // A fresh view is inflated on every call and convertView is ignored, so a section hidden for
      // one row never carries over to another.
      convertView = inflater.inflate(resource, null);     
      
      Video item = (Video)getItem(position);
      
      if (item.isSeparator())
      {
    	  TextView labelNameTextView =  convertView.findViewById(R.id.countryName);
		  labelNameTextView.setText(item.getName());
		  
		  ImageView imgImageView =  convertView.findViewById(R.id.countryFlag);
		  String countryName = item.getLanguage();
		  
		  // Looks up a drawable named by the flag string, so "italy" resolves to R.drawable.italy;
		  // getIdentifier returns 0 when no such drawable exists.
		  imgImageView.setImageResource(context.getResources().getIdentifier(countryName, "drawable", context.getPackageName()));
		  //Hide the regular row view
		  LinearLayout llv = convertView.findViewById(R.id.regRow);
		  llv.setVisibility(View.GONE);
      }
      else
      {
		  LinearLayout llv = convertView.findViewById(R.id.separator);
		  llv.setVisibility(View.GONE);
    	  
	      TextView labelNameTextView =  convertView.findViewById(R.id.title);
		  labelNameTextView.setText(item.getName());
		  
		  TextView labelLanguageTextView =  convertView.findViewById(R.id.language);
		  labelLanguageTextView.setText(item.getLanguage());
		  ImageView imgImageView =  convertView.findViewById(R.id.nonstopicon);
		  // The video2 icon marks 24/7 streams; all others get video1.
		  if (item.isNonStop())
			  imgImageView.setImageResource(R.drawable.video2);
		  else
			  imgImageView.setImageResource(R.drawable.video1);
      }
	
      return convertView;
    }
}
