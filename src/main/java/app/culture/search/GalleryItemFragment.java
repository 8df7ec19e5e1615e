package app.culture.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import app.progress.InfoDialog;

import app.util.ImageFile;

import dataset.ClientDataSet;
import dataset.DataField;
import dataset.FieldDef;

import fr.ralrevex.android.hm1.Act_Picture;
import fr.ralrevex.android.hm1.R;

import java.io.File;

/**
 * Single gallery image with an info action showing its location on a map.
 */
public class GalleryItemFragment extends Fragment implements OnClickListener {

	/**
	 * Static, so every instance shows the record passed to the most recent newInstance call.
	 * Nothing is kept in the fragment's arguments.
	 */
	private static ClientDataSet _mapRecord = null;	 
	private ImageView imageGallery;
	private ImageView imageInfo;
	private SupportMapFragment mapFragment;

	public GalleryItemFragment() {
	}
	
	public static GalleryItemFragment newInstance(ClientDataSet mapRecord) {
		GalleryItemFragment fragment = new GalleryItemFragment();		
		_mapRecord = mapRecord;
		return fragment;
	}
	
	/**
	 * The info icon opens a map for the image's location. Any other click, i.e. on the image
	 * itself, asks an Act_Picture host to show its dialog 0 and does nothing under other hosts.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ImgActionInfo){
			String imapath = _mapRecord.getField("IMAPATH").getDisplayText();
			 
			mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().mapType(1));

			FragmentManager fm = getActivity().getSupportFragmentManager();
			ImageFile imageFile = new ImageFile(new File(imapath));
			InfoDialog infoContainer = InfoDialog.getInstance();
			infoContainer.setContent(mapFragment, imageFile);
			infoContainer.show(fm, "");

			mapFragment.getMapAsync(googleMap -> {
				// Coordinates are read from the image file at IMAPATH.
				LatLng latLng = new LatLng(imageFile.getLatitude(), imageFile.getLongitude());

				// Controlling smooth-zoom
				googleMap.animateCamera(
						CameraUpdateFactory.zoomTo(10.0F),
						2000,
						null);

				googleMap.moveCamera(
						CameraUpdateFactory.newLatLngZoom(latLng, 17.0F)
				);
				// Adding the center marker
				googleMap.addMarker(new MarkerOptions()
						.position(latLng));
			});
		}else{
			if (getActivity() instanceof Act_Picture){
				final Act_Picture act = (Act_Picture) getActivity();
				act.showDialog(0);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = (RelativeLayout)inflater.inflate(R.layout.rowlv_gallery, container, false);
		this.imageGallery = rootView.findViewById(R.id.ImgGallery);
		this.imageInfo = rootView.findViewById(R.id.ImgActionInfo);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		GalleryItemFragment.this.loadImage();
	}
	
	public void loadImage() {

		this.imageGallery.setOnClickListener(this);
		this.imageInfo.setOnClickListener(this);
		// lire le champ des chemin d'image dans _mapRecord
		// charger l'image qui a pour chemin le champ
		DataField field = _mapRecord.getField("IMAPATH");

		// An integer IMAPATH is treated as a drawable resource id. Any other type is read as a
		// file path.
		if (field.getDefinition().type == FieldDef.FieldType.dtfInteger){
			imageGallery.setImageResource(field.getInt());
		}else{
			final String pathName = field.getDisplayText();

			final File imgFile = new File(pathName);
			// The file's last-modified time is passed into the request options along with the
			// file.
			Glide.with(getActivity()).load(imgFile)
				.apply(new RequestOptions().signature(new ObjectKey(imgFile.lastModified()))
				)
				.into(imageGallery);
		}
	}
}
