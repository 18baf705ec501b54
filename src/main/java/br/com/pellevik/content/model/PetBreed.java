/*
 * Breed lookup that builds per-category breed lists from string resources on first use and keeps
 * them in a static cache keyed by category id. On a miss, getListByCategory and getBreedName both
 * go through startCache, which picks the dog, cat or bird builder, stores the list and sorts it by
 * name. Only those three categories have lists; for any other category startCache returns null and
 * stores nothing, so every later call for it tries again. Equality uses category and id, while
 * ordering uses name.
 */
package br.com.pellevik.content.model;

import android.content.Context;
import android.util.SparseArray;

import br.com.pellevik.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PetBreed implements Comparable<PetBreed>, Serializable {

	private static final long serialVersionUID = -2272615257236217294L;

	/**
	 * Maps a category id to its name-sorted breed list; 2 is only the initial capacity and grows
	 * as categories are added. The names are resolved with the Context of the first lookup for
	 * each category.
	 */
	private static final SparseArray<List<PetBreed>> cache = new SparseArray<List<PetBreed>>(2);
	
	public int category;
	public int id;
	public String name;

	public PetBreed(int category, int id, String name) {
		this.category = category;
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Leaves name null. Such an instance works for equals and hashCode, which ignore name, but not
	 * for sorting, because compareTo reads name.
	 */
	public PetBreed(int category, int id) {
		this.category = category;
		this.id = id;
	}
	
	/**
	 * Breeds match on both category and id because ids restart at 1 in each category list, so dog
	 * 1 and cat 1 are different breeds.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null) {
			return false;
		} else if (getClass() != o.getClass()) {
			return false;
		}
		
		PetBreed other = (PetBreed) o;
		if (category != other.category) {
			return false;
		} else if (id != other.id) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Combines category and then id as (31 + category) * 31 + id; category 1 with id 5 gives 32 *
	 * 31 + 5 = 997.
	 */
	@Override
	public int hashCode() {
		int hash = 31;
		hash += category;
		hash = hash * 31 + id;
		return hash;
	}
	
	/**
	 * Alphabetical order by name, which startCache uses to sort each list, so a breed's position
	 * in a list does not follow its id.
	 */
	@Override
	public int compareTo(PetBreed another) {
		return name.compareTo(another.name);
	}

	/**
	 * Returns the cached, name-sorted list object shared with every caller, or null for a category
	 * without a breed list.
	 */
	public static List<PetBreed> getListByCategory(Context context, int category) {
		List<PetBreed> list = cache.get(category);
		if (list == null) {
			list = startCache(context, category);
		}
		return list;
	}
	
	/**
	 * Scans the category's list linearly for the breed id, because the list is sorted by name
	 * rather than id; an unknown category or id gives an empty string.
	 */
	public static String getBreedName(Context context, int category, int breed) {
		List<PetBreed> list = cache.get(category);
		if (list == null) {
			list = startCache(context, category);
		}
		if (list != null) {
			for(PetBreed item : list) {
				if (item.id == breed) {
					return item.name;
				}
			}
		}		
		return "";
	}

	/**
	 * Bird breeds use category 3, the value of PetCategory.CATEGORY_BIRD, with ids 1 to 5 in
	 * insertion order.
	 */
	private static List<PetBreed> getBirdList(Context context) {
		ArrayList<PetBreed> list = new ArrayList<PetBreed>();
		list.add(new PetBreed(3, 1, context.getString(R.string.breed_bird_cockatiel)));
		list.add(new PetBreed(3, 2, context.getString(R.string.breed_bird_canary)));
		list.add(new PetBreed(3, 3, context.getString(R.string.breed_bird_parrot)));
		list.add(new PetBreed(3, 4, context.getString(R.string.breed_bird_parakeet)));
		list.add(new PetBreed(3, 5, context.getString(R.string.breed_bird_toucan)));
		return list;
	}

	/**
	 * Cat breeds use category 2, the value of PetCategory.CATEGORY_CAT, with ids 1 to 13.
	 */
	private static List<PetBreed> getCatList(Context context) {
		ArrayList<PetBreed> list = new ArrayList<PetBreed>();
		list.add(new PetBreed(2, 1, context.getString(R.string.breed_cat_angora)));
		list.add(new PetBreed(2, 2, context.getString(R.string.breed_cat_exotic_shorthair)));
		list.add(new PetBreed(2, 3, context.getString(R.string.breed_cat_himalayan)));
		list.add(new PetBreed(2, 4, context.getString(R.string.breed_cat_maine_conn)));
		list.add(new PetBreed(2, 5, context.getString(R.string.breed_cat_mongrel)));
		list.add(new PetBreed(2, 6, context.getString(R.string.breed_cat_munchkin)));
		list.add(new PetBreed(2, 7, context.getString(R.string.breed_cat_ocicat)));
		list.add(new PetBreed(2, 8, context.getString(R.string.breed_cat_persian)));
		list.add(new PetBreed(2, 9, context.getString(R.string.breed_cat_ragdoll)));
		list.add(new PetBreed(2, 10, context.getString(R.string.breed_cat_savannah)));
		list.add(new PetBreed(2, 11, context.getString(R.string.breed_cat_siamese)));
		list.add(new PetBreed(2, 12, context.getString(R.string.breed_cat_sphynx)));
		list.add(new PetBreed(2, 13, context.getString(R.string.breed_cat_tabby)));
		return list;
	}

	/**
	 * Dog breeds use category 1, the value of PetCategory.CATEGORY_DOG, with ids 1 to 47; the
	 * names sort differently from the ids once startCache sorts the list.
	 */
	private static List<PetBreed> getDogList(Context context) {
		ArrayList<PetBreed> list = new ArrayList<PetBreed>();
		list.add(new PetBreed(1, 1, context.getString(R.string.breed_dog_afghan_hound)));
		list.add(new PetBreed(1, 2, context.getString(R.string.breed_dog_airedale_terrier)));
		list.add(new PetBreed(1, 3, context.getString(R.string.breed_dog_akita)));
		list.add(new PetBreed(1, 4, context.getString(R.string.breed_dog_basset)));
		list.add(new PetBreed(1, 5, context.getString(R.string.breed_dog_beagle)));
		list.add(new PetBreed(1, 6, context.getString(R.string.breed_dog_bichon_frise)));
		list.add(new PetBreed(1, 7, context.getString(R.string.breed_dog_boxer)));
		list.add(new PetBreed(1, 8, context.getString(R.string.breed_dog_brazilian_mastiff)));
		list.add(new PetBreed(1, 9, context.getString(R.string.breed_dog_brazilian_terrier)));
		list.add(new PetBreed(1, 10, context.getString(R.string.breed_dog_bulldog)));
		list.add(new PetBreed(1, 11, context.getString(R.string.breed_dog_bullmastiff)));
		list.add(new PetBreed(1, 12, context.getString(R.string.breed_dog_bull_terrier)));
		list.add(new PetBreed(1, 13, context.getString(R.string.breed_dog_chihuahua)));
		list.add(new PetBreed(1, 14, context.getString(R.string.breed_dog_chow_chow)));
		list.add(new PetBreed(1, 15, context.getString(R.string.breed_dog_cocker)));
		list.add(new PetBreed(1, 16, context.getString(R.string.breed_dog_collie)));
		list.add(new PetBreed(1, 17, context.getString(R.string.breed_dog_dachshund)));
		list.add(new PetBreed(1, 18, context.getString(R.string.breed_dog_dalmatian)));
		list.add(new PetBreed(1, 19, context.getString(R.string.breed_dog_doberman)));
		list.add(new PetBreed(1, 20, context.getString(R.string.breed_dog_german_shepherd)));
		list.add(new PetBreed(1, 21, context.getString(R.string.breed_dog_great_dane)));
		list.add(new PetBreed(1, 22, context.getString(R.string.breed_dog_foxhound)));
		list.add(new PetBreed(1, 23, context.getString(R.string.breed_dog_fox_terrier)));
		list.add(new PetBreed(1, 24, context.getString(R.string.breed_dog_golden_retriever)));
		list.add(new PetBreed(1, 25, context.getString(R.string.breed_dog_labrador)));
		list.add(new PetBreed(1, 26, context.getString(R.string.breed_dog_lhasa_apso)));
		list.add(new PetBreed(1, 27, context.getString(R.string.breed_dog_maltese)));
		list.add(new PetBreed(1, 28, context.getString(R.string.breed_dog_mastiff)));
		list.add(new PetBreed(1, 29, context.getString(R.string.breed_dog_mongrel)));
		list.add(new PetBreed(1, 30, context.getString(R.string.breed_dog_neapolitan_mastiff)));
		list.add(new PetBreed(1, 31, context.getString(R.string.breed_dog_old_english_sheepdog)));
		list.add(new PetBreed(1, 32, context.getString(R.string.breed_dog_pit_bull)));
		list.add(new PetBreed(1, 33, context.getString(R.string.breed_dog_pekingese)));
		list.add(new PetBreed(1, 34, context.getString(R.string.breed_dog_pinscher)));
		list.add(new PetBreed(1, 35, context.getString(R.string.breed_dog_pointer)));
		list.add(new PetBreed(1, 36, context.getString(R.string.breed_dog_pomeranian)));
		list.add(new PetBreed(1, 37, context.getString(R.string.breed_dog_poodle)));
		list.add(new PetBreed(1, 38, context.getString(R.string.breed_dog_pug)));
		list.add(new PetBreed(1, 39, context.getString(R.string.breed_dog_rottweiler)));
		list.add(new PetBreed(1, 40, context.getString(R.string.breed_dog_schnauzer)));
		list.add(new PetBreed(1, 41, context.getString(R.string.breed_dog_setter)));
		list.add(new PetBreed(1, 42, context.getString(R.string.breed_dog_shar_pei)));
		list.add(new PetBreed(1, 43, context.getString(R.string.breed_dog_shih_tzu)));
		list.add(new PetBreed(1, 44, context.getString(R.string.breed_dog_siberian_husky)));
		list.add(new PetBreed(1, 45, context.getString(R.string.breed_dog_staff_bull_terrier)));
		list.add(new PetBreed(1, 46, context.getString(R.string.breed_dog_st_bernard)));
		list.add(new PetBreed(1, 47, context.getString(R.string.breed_dog_yorkshire)));
		return list;
	}

	/**
	 * The sort runs after put on the same list object, so the cached entry ends up sorted too. For
	 * any category without a case, list stays null, nothing is stored and the caller receives
	 * null.
	 */
	private static List<PetBreed> startCache(Context context, int category) {
		List<PetBreed> list = null;
		switch(category) {
		case PetCategory.CATEGORY_DOG:
			list = getDogList(context);
			cache.put(category, list);
			break;

		case PetCategory.CATEGORY_CAT:
			list = getCatList(context);
			cache.put(category, list);
			break;

		case PetCategory.CATEGORY_BIRD:
			list = getBirdList(context);
			cache.put(category, list);
			break;
		}

		if (list != null) {
			Collections.sort(list);
		}
		
		return list;
	}
	
}
