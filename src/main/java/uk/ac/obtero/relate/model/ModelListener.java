package uk.ac.obtero.relate.model;

/**
 * The Model Listener is a simple interface which provides just one method for
 * updating a model.
 * 
 */
public interface ModelListener {

    /**
     * The model has to be updated.
     * 
     * @param model
     *            the model object to update
     */
    public void updatedModel(Model model);
}
